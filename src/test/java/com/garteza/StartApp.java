/*
 * Runs the launcher once under Robolectric with native graphics and reports what it shows. It
 * writes a fixed ad into target/ads and points the ad URL at the local server, then builds
 * MainFragmentActivity and waits for its background tasks. It prints the ROM titles with sizes,
 * the saved states with their ROM and relative date, and the announcement if one is showing, then
 * draws the window into a bitmap written as a PNG. Because it is a JUnit test, a test runner
 * starts it.
 */
package com.garteza;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.garteza.snes.MainFragmentActivity;
import com.obrarix.lite.R;

import java.io.File;
import java.io.FileOutputStream;

import adserver.AdServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start, run by the README's start command and not by the tests. Robolectric does the
 * device's part: it starts the application and the launcher with the SD card mounted, while the
 * announcement server stand-in serves one ad. It prints what the main screen shows and saves it as
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The SD card has to read as mounted before the launcher is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ads = new File("target/ads");
		AdServer server = new AdServer(ads);
		FileUtils.copyFile(new File("src/main/res/drawable/ic_launcher.png"), new File(ads, "icon.png"));
		FileUtils.writeStringToFile(new File(ads, "com.obrarix.lite.json"), new JSONObject().put("id", "1")
				.put("package", "com.obrarix.lite").put("force", false).put("block", false)
				.put("title", "Announcement").put("message", "The full edition has no coins.")
				.put("url", "market://details?id=com.emulator.abxy").put("icon", server.getBaseUrl() + "icon.png")
				.put("language", "en").put("str_yes", "Show me").put("str_no", "Later").toString(), "UTF-8");
		// Set before the launcher is built, because MainFragmentActivity starts the ad fetch in
		// its onCreate.
		ExternalAdJSON.URL = server.getBaseUrl() + "appad.php";

		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Waits until the ad fetch and the other AsyncTasks are done and their results have
		// reached the main thread, so the dialog and lists are in place before anything is
		// printed.
		AppTest.finishTasks();

		System.out.println("== ROMs");
		// The empty-list message is printed only while it is visible.
		printShown(main, R.id.txtEmpty);
		for (Rom r : main.fragmentRoms.list)
			System.out.println(r.getTitle() + "  " + r.getSize());
		System.out.println("== Saved states");
		printShown(main, R.id.txtEmptyStates);
		for (Saved s : main.fragmentSaved.list)
			System.out.println(s.getName() + "  " + s.getRom().getTitle() + "  " + s.getRelativeDateString());
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be absent or already dismissed; only one that is showing gets
		// printed.
		if (ad != null && ad.isShowing())
			System.out.println("== Announcement\n" + shadowOf(ad).getTitle() + ": " + shadowOf(ad).getMessage()
					+ "  [" + ad.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
					+ ad.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

		View screen = main.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, and native graphics mode lets draw
		// put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("== Screen saved as target/main-screen.png");
		server.stop();
	}

	/**
	 * text is a view id; its text is printed only when the view is VISIBLE, and a view that is not
	 * a TextView would fail the cast.
	 */
	static void printShown(MainFragmentActivity main, int text) {
		if (main.findViewById(text).getVisibility() == View.VISIBLE)
			System.out.println(((TextView) main.findViewById(text)).getText());
	}
}
