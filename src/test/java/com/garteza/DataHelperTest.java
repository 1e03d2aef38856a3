/*
 * Tests of DataHelper against the database the app opened at start, using the AppTest helpers.
 * They cover adding ROMs by content with and without copying them into the app folder, the rom.xml
 * and saved.xml files that are rewritten after changes, states updated in place by name and ROM, a
 * single autosave per ROM, states tied to ROMs by path, and that the calls leave no database
 * connection open.
 */
package com.garteza;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDebug;

import com.garteza.database.DataHelper;
import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.garteza.utils.MD5;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class DataHelperTest extends AppTest {

	DataHelper db() {
		return OBRARIX.database;
	}

	/**
	 * getFilePath is joined to the file name by plain concatenation, so it is expected to end with
	 * a separator.
	 */
	String romXml() throws Exception {
		return FileUtils.readFileToString(new File(DataHelper.getFilePath() + "rom.xml"), "UTF-8");
	}

	String savedXml() throws Exception {
		return FileUtils.readFileToString(new File(DataHelper.getFilePath() + "saved.xml"), "UTF-8");
	}

	/** Database handles open in this process; each DataHelper call closes the ones it opens. */
	int openDatabases() {
		// An empty dbStats list means no database connection is open.
		return SQLiteDebug.getDatabaseInfo().dbStats.size();
	}

	@Test
	public void romIsCopiedAndTheSameContentAddedOnce() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		// addRom copies the file into the app folder under its name, and the row stores the
		// canonical path of the copy.
		assertEquals(new File(DataHelper.getFilePath() + "Mario.smc").getCanonicalPath(), rom.getFilePath());
		assertEquals("ff5c5e8506b28d9094b3c4bfb4390683", MD5.getMd5OfFile(rom.getFilePath()));
		assertEquals(MD5.getMd5OfFile(rom.getFilePath()), rom.getChecksum());
		assertTrue(romXml().contains(rom.getFilePath()));
		assertEquals(0, openDatabases());

		Rom copy = new Rom();
		copy.setTitle("Mario again");
		copy.setFilePath(sdFile("other.sfc", "mario rom").getPath());
		// A second ROM with the same content still returns true but adds no row, so the count
		// stays 1.
		assertTrue(db().addRom(copy));
		assertEquals(1, db().getRomCollection().size());
	}

	@Test
	public void romAddedWithoutCopyKeepsItsPathAndDeleteRewritesRomXml() throws Exception {
		Rom rom = new Rom();
		rom.setTitle("Kept");
		rom.setFilePath(sdFile("kept.smc", "kept rom").getPath());
		// Passing false keeps the SD card path and does not copy the file.
		assertTrue(db().addRom(rom, false));
		Rom row = db().getRomCollection().get(0);
		assertEquals(rom.getFilePath(), row.getFilePath());

		Rom other = addRom("Other", "other rom");
		assertTrue(romXml().contains("Kept"));
		// Deleting rewrites rom.xml from the remaining rows, so Kept leaves the file while Other's
		// path stays in it.
		assertTrue(db().deleteRomById(row.getId()));
		assertNull(db().getRomById(row.getId()));
		assertFalse(romXml().contains("Kept"));
		assertTrue(romXml().contains(other.getFilePath()));
	}

	@Test
	public void romWhoseFileIsGoneIsLeftOutOfTheList() throws Exception {
		Rom rom = addRom("Gone", "gone rom");
		new File(rom.getFilePath()).delete();
		// The list skips rows whose file is missing, while a lookup by id still finds the row.
		assertTrue(db().getRomCollection().isEmpty());
		assertNotNull(db().getRomById(rom.getId()));
	}

	@Test
	public void stateWithTheSameNameAndRomIsUpdated() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved first = addState(rom, "World 1", 0);
		// An old created date makes the update visible: adding the same name for the same ROM
		// again has to refresh it.
		setCreated(first.getId(), "2001-01-01 00:00:00");
		assertTrue(savedXml().contains("World 1"));
		assertEquals(0, openDatabases());

		Saved again = new Saved();
		again.setName("World 1");
		again.setRomId(rom.getId());
		again.setPath(sdFile("newer.sav", "x").getPath());
		assertTrue(db().addState(again));
		assertEquals(0, openDatabases());

		assertEquals(1, db().getStateCollection().size());
		Saved row = db().getStateById(first.getId());
		assertEquals(again.getPath(), row.getPath());
		// The row keeps the first id but takes the new path and a new created time.
		assertNotEquals("2001-01-01 00:00:00", row.getCreated());

		// The same name under another ROM gets its own row, and the first ROM's list still holds
		// one state.
		Saved otherRom = addState(addRom("Zelda", "zelda rom"), "World 1", 0);
		assertNotEquals(first.getId(), otherRom.getId());
		assertEquals(1, db().getStateCollectionByRomID(rom.getId()).size());
	}

	@Test
	public void autosaveIsOnePerRomAndLeftOutOfTheLists() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved auto = addState(rom, "auto", 1);
		Saved second = addState(rom, "auto later", 1);
		// A second autosave for the same ROM returns the first row's id; its path is replaced but
		// its name stays "auto".
		assertEquals(auto.getId(), second.getId());

		Saved found = db().getAutoSaveById(rom.getId());
		assertEquals(auto.getId(), found.getId());
		assertTrue(found.getPath().endsWith("auto later.sav"));
		assertEquals("auto", found.getName());
		// getAutoSaveById takes a ROM id, and an id with no ROM gives null.
		assertNull(db().getAutoSaveById(rom.getId() + 1));

		assertTrue(db().getStateCollection().isEmpty());
		assertTrue(db().getStateCollectionByRomID(rom.getId()).isEmpty());
		// Autosaves are kept out of both lists and out of saved.xml.
		assertFalse(savedXml().contains("auto"));
	}

	@Test
	public void romIdIsFoundFromThePathAndNoRomMeansNoState() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved byPath = new Saved();
		byPath.setName("by path");
		byPath.setPath(rom.getFilePath());
		// With no rom id set, addState finds the ROM whose file path equals the state's path and
		// writes that id into the object passed in.
		assertTrue(db().addState(byPath));
		assertEquals(rom.getId(), byPath.getRomId());

		Saved orphan = new Saved();
		orphan.setName("orphan");
		orphan.setPath(sdFile("orphan.sav", "x").getPath());
		// A path that matches no ROM makes addState return false and store nothing.
		assertFalse(db().addState(orphan));
		assertNull(db().getStateByData(orphan));
	}

	@Test
	public void stateIsRenamedAndDeleted() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved state = addState(rom, "Castle", 0);
		Saved gone = addState(rom, "Gone", 0);
		new File(gone.getPath()).delete();
		// One of the two states has lost its file, so the list shows only 1.
		assertEquals(1, db().getStateCollection().size());

		db().renameState("Bowser", state.getId());
		assertEquals("Bowser", db().getStateById(state.getId()).getName());

		assertTrue(db().deleteStateById(state.getId()));
		assertNull(db().getStateById(state.getId()));
		assertFalse(savedXml().contains("Castle"));
		// Deleting an id that no longer exists returns false.
		assertFalse(db().deleteStateById(state.getId()));
	}
}
