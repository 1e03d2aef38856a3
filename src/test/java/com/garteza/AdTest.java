/*
 * Robolectric tests of the announcement dialog that the main screen shows at start. Each test
 * serves the ad JSON built in serveAd from the test server's folder, starts MainFragmentActivity,
 * waits for its background fetch and inspects the newest AlertDialog. They check its texts, icon
 * and buttons, what Yes opens, and how No, force, block, a missing icon, a missing key or a
 * stopped server decide whether it shows.
 */
package com.garteza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.garteza.snes.MainFragmentActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdTest extends AppTest {

	JSONObject ad;
	MainFragmentActivity main;

	@Before
	public void serveAd() throws Exception {
		// The launcher icon is served as the ad's icon, so the dialog has a real image to decode.
		FileUtils.copyFile(new File("src/main/res/drawable/ic_launcher.png"), new File(adFolder, "icon.png"));
		// Every key the ad needs is set here; later tests change or remove single keys to see
		// their effect.
		ad = new JSONObject().put("id", "7").put("package", "com.obrarix.lite").put("force", false)
				.put("block", false).put("title", "New game").put("message", "Try it now")
				.put("url", "market://details?id=new.game").put("icon", adServer.getBaseUrl() + "icon.png")
				.put("language", "en").put("str_yes", "Get it").put("str_no", "Later");
	}

	/** Starts the main screen with the ad served as it stands; the dialog it shows, or null. */
	AlertDialog start() throws Exception {
		// The ad is written again at each start, so changes a test makes to ad after serveAd, such
		// as force or block, reach the next start.
		FileUtils.writeStringToFile(new File(adFolder, "com.obrarix.lite.json"), ad.toString(), "UTF-8");
		// Comparing with the dialog from before tells a new dialog from one left by an earlier
		// start in the same test.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		finishTasks();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == before ? null : dialog;
	}

	@Test
	public void adShowsItsTextsAndIconAndYesOpensItsUrlOnce() throws Exception {
		AlertDialog dialog = start();
		assertTrue(dialog.isShowing());
		assertEquals("New game", shadowOf(dialog).getTitle().toString());
		assertEquals("Try it now", shadowOf(dialog).getMessage().toString());
		assertEquals("Get it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ImageView icon = (ImageView) dialog.findViewById(android.R.id.icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertNotNull(icon.getDrawable());

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=new.game", opened.getDataString());
		assertFalse(dialog.isShowing());
		// A second start after Yes shows nothing, so the answer is remembered.
		assertNull(start());
	}

	@Test
	public void noIsRememberedUnlessTheAdIsForced() throws Exception {
		click(start(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(start());

		// The same ad with force set shows again despite the earlier No.
		ad.put("force", true);
		assertNotNull(start());
	}

	@Test
	public void blockingAdHasNoNoButtonAndCannotBeCancelled() throws Exception {
		ad.put("block", true);
		AlertDialog dialog = start();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void adWithoutIconStillShows() throws Exception {
		ad.put("icon", adServer.getBaseUrl() + "missing.png");
		ImageView icon = (ImageView) start().findViewById(android.R.id.icon);
		assertNotEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void adComingAfterTheScreenIsClosedIsNotShown() throws Exception {
		// The ad's fetch waits behind this task until the screen is closed.
		CountDownLatch fetch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				fetch.await();
			} catch (InterruptedException e) {
			}
		});
		FileUtils.writeStringToFile(new File(adFolder, "com.obrarix.lite.json"), ad.toString(), "UTF-8");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// finish runs before countDown, so the queued fetch can only complete after the screen is
		// already finishing.
		Robolectric.buildActivity(MainFragmentActivity.class).setup().get().finish();
		fetch.countDown();
		finishTasks();
		// Passes only if no dialog newer than before was created.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void incompleteAdOrNoServerShowsNothing() throws Exception {
		ad.remove("str_no");
		assertNull(start());

		ad.put("str_no", "Later");
		// With the server stopped the fetch fails and, as with a missing key, no dialog appears.
		adServer.stop();
		assertNull(start());
	}
}
