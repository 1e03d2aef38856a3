/*
 * Tests the coin sale and upgrade screens under Robolectric. Each test starts from the
 * MainFragmentActivity that startMain builds, asks Purchase to show a screen, and then builds that
 * screen from the intent main just started. Spending a coin is checked in three places: the count
 * shown on screen, the latest coins UPDATE broadcast, and what starts or finishes once the main
 * looper has idled past the animation.
 */
package com.garteza.snes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garteza.AppTest;
import com.garteza.Purchase;
import com.garteza.entity.Rom;
import com.garteza.entity.Saved;
import com.obrarix.lite.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SaleTest extends AppTest {

	Application app = RuntimeEnvironment.getApplication();
	MainFragmentActivity main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
	}

	<T extends Activity> T open(Class<T> type) {
		// Takes the next intent off main's queue of started activities, so each Purchase.show call
		// should be followed by exactly one open.
		return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	String coins(SaleActivity sale) {
		return ((TextView) sale.findViewById(R.id.txtCoinDisplay)).getText().toString();
	}

	/**
	 * Returns the newest broadcast with the given action, or null if none was sent; after two coin
	 * uses it holds the later count.
	 */
	Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the end so that an older broadcast with the same action cannot win.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	/**
	 * Shows the sale, spends a coin, and idles the looper for two seconds so that the step delayed
	 * until the animation ends has run before returning.
	 */
	SaleActivity useCoin(int request, Saved state) {
		Purchase.showSaleActivity(main, request, state);
		SaleActivity sale = open(SaleActivity.class);
		sale.findViewById(R.id.btnUseCoin).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return sale;
	}

	@Test
	public void coinLoadsTheStateWithItsRomWhenTheAnimationEnds() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved state = addState(rom, "Castle", 0);
		Purchase.showSaleActivity(main, Purchase.REQUEST_LOAD_STATE_AND_ROM, state);
		SaleActivity sale = open(SaleActivity.class);
		// A fresh test setup holds ten coins.
		assertEquals("x10", coins(sale));

		sale.findViewById(R.id.btnUseCoin).performClick();
		assertEquals("x9", coins(sale));
		assertEquals(9, lastBroadcast("com.obrarix.coins.UPDATE").getIntExtra("coins", -1));
		// Nothing is started on the click itself; the load waits until the animation ends.
		assertNull(shadowOf(sale).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertLoadsState(shadowOf(sale).getNextStartedActivity(), rom, state);
		assertTrue(sale.isFinishing());
	}

	@Test
	public void coinLoadsTheStateIntoTheRunningEmulator() throws Exception {
		Rom rom = addRom("Mario", "mario rom");
		Saved state = addState(rom, "Castle", 0);
		// Starting the emulator with the ROM path as its data registers its LOAD_STATE receiver,
		// so the broadcast from the sale reaches it and rewrites its screen text.
		Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse(rom.getFilePath()), app, EmulatorActivity.class);
		EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class, start).setup().get();

		SaleActivity sale = useCoin(Purchase.REQUEST_LOAD_STATE, state);
		Intent load = lastBroadcast("com.obrarix.emulator.LOAD_STATE");
		assertEquals(state.getId(), load.getIntExtra("state_id", 0));
		assertEquals("ROM: " + rom.getFilePath() + "\nState: Castle #" + state.getId() + " (" + state.getPath() + ")",
				emulator.screen.getText().toString());
		assertTrue(sale.isFinishing());
	}

	@Test
	public void coinsNeverGoBelowZeroAndCancelOrBackCloses() throws Exception {
		Saved state = addState(addRom("Mario", "mario rom"), "Castle", 0);
		Purchase purchase = new Purchase(app);
		// Ten getCoin calls use up all the coins, and the eleventh returns false.
		for (int i = 0; i < 10; i++)
			assertTrue(purchase.getCoin());
		assertFalse(purchase.getCoin());

		// Spending at zero still shows x0 and broadcasts 0, so the count never goes negative.
		SaleActivity sale = useCoin(Purchase.REQUEST_LOAD_STATE_AND_ROM, state);
		assertEquals("x0", coins(sale));
		assertEquals(0, lastBroadcast("com.obrarix.coins.UPDATE").getIntExtra("coins", -1));

		Purchase.showSaleActivity(main, Purchase.REQUEST_LOAD_STATE_AND_ROM, state);
		sale = open(SaleActivity.class);
		sale.findViewById(R.id.btnCancelUseCoin).performClick();
		assertTrue(sale.isFinishing());
		Purchase.showSaleActivity(main, Purchase.REQUEST_LOAD_STATE_AND_ROM, state);
		sale = open(SaleActivity.class);
		sale.onBackPressed();
		assertTrue(sale.isFinishing());
	}

	@Test
	public void upgradeOpensTheStoreOrItsWebPageAndCancelCloses() {
		assertFalse(Purchase.isPro());
		Purchase.showUpgradeActivity(main);
		UpgradeActivity upgrade = open(UpgradeActivity.class);
		upgrade.findViewById(R.id.btnPurchase).performClick();
		assertEquals("market://details?id=com.emulator.abxy", shadowOf(upgrade).getNextStartedActivity().getDataString());
		upgrade.findViewById(R.id.btnCancel).performClick();
		assertTrue(upgrade.isFinishing());

		// no store app: only a browser answers
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.emulator.abxy"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		Purchase.showUpgradeOnStore(main);
		assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

		// With checking off again, the market URI starts even though nothing resolves it.
		shadowOf(app).checkActivities(false);
		Purchase.showLiteOnStore(main);
		assertEquals("market://details?id=com.obrarix.lite", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
