/*
 * Tests the application's start. On a fresh install the database file and app folder exist and
 * both lists show their empty messages. After the database file is deleted, OBRARIX.onCreate
 * rebuilds the ROM and state rows from the XML files with the same ids, paths and checksum. It
 * leaves existing rows alone, and loading the XML again adds no duplicates.
 */
package com.garteza;

import static org.junit.Assert.*;

import android.view.View;

import com.garteza.database.DataHelper;
import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.garteza.snes.MainFragmentActivity;
import com.obrarix.lite.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void freshInstallCopiesTheDatabaseAndOpensTheLauncher() {
		assertTrue(new File("data/data/com.obrarix.lite/obrarix.sqlite").isFile());
		assertTrue(new File(DataHelper.getFilePath()).isDirectory());

		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtEmpty).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtEmptyStates).getVisibility());
	}

	@Test
	public void freshDatabaseIsRebuiltFromTheXmlFilesAndRowsAreLeftAlone() throws Exception {
		Rom rom = addRom("Zelda", "zelda rom");
		Saved state = addState(rom, "Dungeon", 0);
		// A known created value lets the later start be checked for leaving rows untouched.
		setCreated(state.getId(), "2001-02-03 04:05:06");

		// reinstall: the database is gone, rom.xml and saved.xml on the SD card stay
		new File(OBRARIX.database.databasePath).delete();
		OBRARIX app = (OBRARIX) RuntimeEnvironment.getApplication();
		// Calling onCreate directly runs the start again; it makes a new DataHelper, finds zero
		// rows and loads both XML files.
		app.onCreate();

		Rom restored = OBRARIX.database.getRomById(rom.getId());
		assertEquals("Zelda", restored.getTitle());
		assertEquals(rom.getFilePath(), restored.getFilePath());
		assertEquals(rom.getChecksum(), restored.getChecksum());
		Saved restoredState = OBRARIX.database.getStateById(state.getId());
		assertEquals("Dungeon", restoredState.getName());
		assertEquals(rom.getId(), restoredState.getRomId());
		assertEquals(state.getPath(), restoredState.getPath());

		// a start on a database with rows changes none of them
		setCreated(state.getId(), "2001-02-03 04:05:06");
		app.onCreate();
		assertEquals("2001-02-03 04:05:06", OBRARIX.database.getStateById(state.getId()).getCreated());

		// loading the files again adds no duplicates
		OBRARIX.database.loadRomXML();
		OBRARIX.database.loadStateXML();
		assertEquals(1, OBRARIX.database.getRomCollection().size());
		assertEquals(1, OBRARIX.database.getStateCollection().size());
	}
}
