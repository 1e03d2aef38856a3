package com.garteza;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garteza.database.DataHelper;

/**
 * The application: opens the shared database on start. A fresh database, one with no rows, is
 * rebuilt from rom.xml and saved.xml on external storage; one that holds rows is left as it is.
 */
public class OBRARIX extends Application {

	public static DataHelper database;

	/**
	 * This is the lite build: nothing in the app sets this.
	 */
	static boolean pro = false;

	@Override
	public void onCreate() {
		super.onCreate();
		database = new DataHelper(this);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.databasePath, null,
				SQLiteDatabase.OPEN_READONLY);
		long rows = DatabaseUtils.queryNumEntries(db, "roms") + DatabaseUtils.queryNumEntries(db, "states");
		db.close();

		if (rows == 0) {
			database.loadRomXML();
			database.loadStateXML();
		}
	}

	static public boolean isPro() {
		return pro;
	}
}
