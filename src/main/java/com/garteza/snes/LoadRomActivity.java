package com.garteza.snes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the emulator with the ROM whose path is this intent's data.
 */
public class LoadRomActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData(), this, EmulatorActivity.class));
		this.finish();
	}
}
