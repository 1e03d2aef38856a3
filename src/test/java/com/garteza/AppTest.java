package com.garteza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.garteza.snes.EmulatorActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app is started by Robolectric from its manifest before each test; each test leaves no
 * database behind, so the next start is a fresh install. The announcement server answers nothing
 * unless a test puts an ad in adFolder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AdServer adServer;
	protected File adFolder;

	@Before
	public void startAdServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		adFolder = new File(Environment.getExternalStorageDirectory(), "ads");
		adFolder.mkdirs();
		adServer = new AdServer(adFolder);
		ExternalAdJSON.URL = adServer.getBaseUrl() + "appad.php";
	}

	@After
	public void removeDatabase() {
		adServer.stop();
		OBRARIX.pro = false;
		new File(OBRARIX.database.databasePath).delete();
	}

	/** Only a test's own call makes the app pro; each test starts lite. */
	public static void setPro(boolean pro) {
		OBRARIX.pro = pro;
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	public static void finishTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file on the SD card, outside the app's folder. */
	public static File sdFile(String name, String content) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "roms/" + name);
		FileUtils.writeStringToFile(f, content, "UTF-8");
		return f;
	}

	/** A ROM added as a scan adds it: copied into the app's folder. */
	public static Rom addRom(String title, String content) throws Exception {
		Rom rom = new Rom();
		rom.setName(title + ".smc");
		rom.setTitle(title);
		rom.setFilePath(sdFile(title + ".smc", content).getPath());
		OBRARIX.database.addRom(rom);
		for (Rom r : OBRARIX.database.getRomCollection())
			if (r.getTitle().equals(title))
				return r;
		return null;
	}

	/** A state of the ROM with its file on the SD card, as the emulator adds it. */
	public static Saved addState(Rom rom, String name, int autosave) throws Exception {
		Saved s = new Saved();
		s.setName(name);
		s.setRomId(rom.getId());
		s.setAutosave(autosave);
		s.setPath(sdFile(name + ".sav", name).getPath());
		OBRARIX.database.addState(s);
		return OBRARIX.database.getStateByData(s);
	}

	/** The emulator is started with the state's ROM and the extras that name the state. */
	public static void assertLoadsState(Intent intent, Rom rom, Saved state) {
		assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(rom.getFilePath(), intent.getData().getPath());
		assertEquals(1, intent.getIntExtra("request", 0));
		assertEquals(state.getPath(), intent.getStringExtra("state_path"));
		assertEquals(state.getName(), intent.getStringExtra("state_name"));
		assertEquals(state.getId(), intent.getIntExtra("state_id", 0));
	}

	public static void setCreated(int stateId, String created) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(OBRARIX.database.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE states SET created = ? WHERE id = ?;", new Object[] { created, stateId });
		db.close();
	}
}
