/*
 * Stand-in for the SNES emulator's screen: the emulation engine and its renderer are not part of
 * this project. It shows the ROM path it was started with and the state its extras name, and
 * while it runs it takes com.obrarix.emulator.LOAD_STATE broadcasts and shows the state they name.
 */
package com.garteza.snes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

public class EmulatorActivity extends Activity {

	public TextView screen;

	BroadcastReceiver loadStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showState(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new TextView(this);
		setContentView(screen);
		showState(getIntent());
		registerReceiver(loadStateReceiver, new IntentFilter("com.obrarix.emulator.LOAD_STATE"), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loadStateReceiver);
		super.onDestroy();
	}

	void showState(Intent intent) {
		String text = "ROM: " + getIntent().getDataString();
		if (intent.getIntExtra("request", 0) == 1)
			text += "\nState: " + intent.getStringExtra("state_name") + " #" + intent.getIntExtra("state_id", 0)
					+ " (" + intent.getStringExtra("state_path") + ")";
		screen.setText(text);
	}
}
