/*
 * Robolectric tests of the launcher's two lists and what tapping or long-pressing their rows does.
 * Each test fills the database through the AppTest helpers, starts MainFragmentActivity and waits
 * for its tasks. It then checks row order, texts, screenshots and empty messages, the scan of the
 * SD card for ROM files and ZIPs, and the delete and rename dialogs of a state. It also checks the
 * intents started for a ROM or a state; a state tap behaves differently for pro, for lite with
 * coins and for lite without coins.
 */
package com.garteza.snes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteza.AppTest;
import com.garteza.database.DataHelper;
import com.garteza.OBRARIX;
import com.garteza.Purchase;
import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.obrarix.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

	MainFragmentActivity main;

	MainFragmentActivity start() throws Exception {
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Lets the ad fetch and any other task finish, so the lists are final before they are
		// checked.
		finishTasks();
		return main;
	}

	ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The time that many minutes ago, formatted as the created column's text, so setCreated can
	 * date a state in the past; 180 gives a date three hours back.
	 */
	static String minutesAgo(long minutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - minutes * 60000));
	}

	/**
	 * Writes a ZIP to the SD card holding one entry with the given name; its content doesn't
	 * matter, only the entry's extension does.
	 */
	static void zip(String name, String entry) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sdFile(name, "")));
		out.putNextEntry(new ZipEntry(entry));
		out.write("content of ".concat(name).getBytes());
		out.close();
	}

	/** Whether this process holds the file open. */
	static boolean isOpen(File file) throws Exception {
		// Each entry of /proc/self/fd is a link to a file the process holds open, and the
		// canonical path resolves the link, so this works on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	/** Long-presses the state row and picks the context menu item: 0 delete, 1 rename. */
	AlertDialog stateMenu(int row, int item) {
		// getChildAt indexes rows on screen; the long press opens the row's context menu as a list
		// dialog.
		list(R.id.stateList).getChildAt(row).performLongClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The menu item is chosen by position with a null view, and idling the main looper lets
		// the next dialog appear.
		menu.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void romListShowsExistingRomsByTitleWithTheirSize() throws Exception {
		// new char[1536] is 1536 zero chars, each written as one UTF-8 byte, so the file is 1536
		// bytes and shown as "1.5 KB"; 500 bytes stay "500 B".
		addRom("Zelda", new String(new char[1536]));
		addRom("Axe", new String(new char[500]));
		// This ROM's file is deleted, so only two rows show.
		new File(addRom("Gone", "gone").getFilePath()).delete();
		start();

		ListView roms = list(R.id.romList);
		assertEquals(2, roms.getChildCount());
		// Axe comes before Zelda although it was added later, so rows are ordered by title.
		assertEquals("Axe", text(roms.getChildAt(0), R.id.romTitle));
		assertEquals("500 B", text(roms.getChildAt(0), R.id.romSize));
		assertEquals("Zelda", text(roms.getChildAt(1), R.id.romTitle));
		assertEquals("1.5 KB", text(roms.getChildAt(1), R.id.romSize));
		assertEquals(View.GONE, main.findViewById(R.id.txtEmpty).getVisibility());
	}

	@Test
	public void scanAddsRomsAndZipsHoldingARomOnce() throws Exception {
		sdFile("a.smc", "rom a");
		sdFile("b.sfc", "rom b");
		// c.zip holds a .smc entry and counts as a ROM; d.zip holds only a text file and is
		// skipped, as is notes.txt.
		zip("c.zip", "inside.smc");
		zip("d.zip", "readme.txt");
		sdFile("notes.txt", "not a rom");
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtEmpty).getVisibility());

		main.findViewById(R.id.btnScan).performClick();
		finishTasks();
		ListView roms = list(R.id.romList);
		// The three ROMs are a.smc, b.sfc and c.zip, each titled by its file name with the
		// extension.
		assertEquals(3, roms.getAdapter().getCount());
		assertEquals("a.smc", ((Rom) roms.getAdapter().getItem(0)).getTitle());
		assertEquals("b.sfc", ((Rom) roms.getAdapter().getItem(1)).getTitle());
		assertEquals("c.zip", ((Rom) roms.getAdapter().getItem(2)).getTitle());
		assertEquals(View.GONE, main.findViewById(R.id.txtEmpty).getVisibility());
		// The ZIP itself is copied into the app folder, and neither ZIP on the SD card may be left
		// open by the scan.
		assertTrue(new File(DataHelper.getFilePath() + "c.zip").isFile());
		assertFalse(isOpen(new File(Environment.getExternalStorageDirectory(), "roms/c.zip")));
		assertFalse(isOpen(new File(Environment.getExternalStorageDirectory(), "roms/d.zip")));

		// A second scan finds the same contents and adds nothing, so the count stays 3.
		main.findViewById(R.id.btnScan).performClick();
		finishTasks();
		assertEquals(3, OBRARIX.database.getRomCollection().size());
	}

	@Test
	public void stateListShowsNewestFirstWithoutAutosavesOrMissingFiles() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved old = addState(rom, "Old", 0);
		// Old is dated 180 minutes back and Shot 2 minutes back, so Shot comes first and the dates
		// read "3 hours ago" and "2 minutes ago".
		setCreated(old.getId(), minutesAgo(180));
		Saved shot = addState(rom, "Shot", 0);
		setCreated(shot.getId(), minutesAgo(2));
		// The screenshot lies beside the state file under its path plus ".png", which is where
		// StateSlotsActivity.getScreenshot looks for it.
		FileUtils.copyFile(new File("src/main/res/drawable/ic_launcher.png"), new File(shot.getPath() + ".png"));
		// The autosave and the state whose file is deleted are both left out, so two rows remain.
		addState(rom, "Auto", 1);
		new File(addState(rom, "Gone", 0).getPath()).delete();
		start();

		ListView states = list(R.id.stateList);
		assertEquals(2, states.getChildCount());
		View first = states.getChildAt(0);
		assertEquals("Shot", text(first, R.id.stateTitle));
		assertEquals("Mario", text(first, R.id.stateRomTitle));
		assertEquals("2 minutes ago", text(first, R.id.stateDate));
		assertNotNull(((ImageView) first.findViewById(R.id.stateScreen)).getDrawable());
		View second = states.getChildAt(1);
		assertEquals("Old", text(second, R.id.stateTitle));
		assertEquals("3 hours ago", text(second, R.id.stateDate));
		// Old has no .png beside it, so its image view has no drawable.
		assertNull(((ImageView) second.findViewById(R.id.stateScreen)).getDrawable());
		assertEquals(View.GONE, main.findViewById(R.id.txtEmptyStates).getVisibility());
	}

	@Test
	public void deleteAsksAndRemovesTheStateOnYesOnly() throws Exception {
		Saved state = addState(addRom("Mario", "mario rom"), "Castle", 0);
		start();

		// Menu item 0 is delete; No leaves both the row and the file in place.
		AlertDialog ask = stateMenu(0, 0);
		assertEquals("Delete state: Castle", shadowOf(ask).getTitle().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, list(R.id.stateList).getAdapter().getCount());
		assertTrue(new File(state.getPath()).exists());

		// Yes removes the state file, the row and the list entry, and with the list now empty its
		// message shows.
		click(stateMenu(0, 0), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(state.getPath()).exists());
		assertNull(OBRARIX.database.getStateById(state.getId()));
		assertEquals(0, list(R.id.stateList).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtEmptyStates).getVisibility());
	}

	@Test
	public void renameTakesTheNewNameAndIgnoresAnEmptyOne() throws Exception {
		Saved state = addState(addRom("Mario", "mario rom"), "Castle", 0);
		start();

		AlertDialog rename = stateMenu(0, 1);
		// The rename dialog's view is the EditText, filled in with the current name.
		EditText field = (EditText) shadowOf(rename).getView();
		assertEquals("Castle", field.getText().toString());
		field.setText("");
		// An empty name is ignored and the state keeps its old name.
		click(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Castle", OBRARIX.database.getStateById(state.getId()).getName());

		rename = stateMenu(0, 1);
		((EditText) shadowOf(rename).getView()).setText("Bowser");
		click(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Bowser", OBRARIX.database.getStateById(state.getId()).getName());
		// The list's item is updated as well as the database row.
		assertEquals("Bowser", ((Saved) list(R.id.stateList).getAdapter().getItem(0)).getName());
	}

	@Test
	public void tappedRomIsOpenedInTheEmulator() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		start();

		// A ROM tap goes through LoadRomActivity, which passes the intent's data on to
		// EmulatorActivity and then finishes.
		list(R.id.romList).getChildAt(0).performClick();
		Intent load = shadowOf(main).getNextStartedActivity();
		assertEquals(LoadRomActivity.class.getName(), load.getComponent().getClassName());

		LoadRomActivity loader = Robolectric.buildActivity(LoadRomActivity.class, load).setup().get();
		Intent emulator = shadowOf(loader).getNextStartedActivity();
		assertEquals(EmulatorActivity.class.getName(), emulator.getComponent().getClassName());
		assertEquals(rom.getFilePath(), emulator.getData().getPath());
		assertTrue(loader.isFinishing());

		EmulatorActivity running = Robolectric.buildActivity(EmulatorActivity.class, emulator).setup().get();
		// The emulator built from that intent shows "ROM: " followed by the path it was given.
		assertEquals("ROM: " + rom.getFilePath(), running.screen.getText().toString());
	}

	@Test
	public void tappedStateLoadsForProSellsACoinOrOffersTheUpgrade() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved state = addState(rom, "Castle", 0);
		start();
		View row = list(R.id.stateList).getChildAt(0);

		// The pro flag is read at tap time, so the same row serves all three cases.
		setPro(true);
		row.performClick();
		assertLoadsState(shadowOf(main).getNextStartedActivity(), rom, state);

		setPro(false);
		// Lite with coins opens SaleActivity with the state and the request code for loading both
		// state and ROM.
		row.performClick();
		Intent sale = shadowOf(main).getNextStartedActivity();
		assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());
		assertEquals(Purchase.REQUEST_LOAD_STATE_AND_ROM, sale.getIntExtra("request", 0));
		assertEquals(state.getId(), ((Saved) sale.getSerializableExtra("saved")).getId());

		Purchase purchase = new Purchase(main);
		// After ten removeCoin calls a tap opens UpgradeActivity, which shows no coin is left.
		for (int i = 0; i < 10; i++)
			purchase.removeCoin();
		row.performClick();
		Intent upgrade = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
	}
}
