package com.garteza.snes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garteza.ExternalAdJSON;
import com.garteza.utils.RomScanner;
import com.obrarix.lite.R;

/**
 * The launcher: pages with the ROM library and the saved states, and the announcement check.
 */
public class MainFragmentActivity extends FragmentActivity {

	public FragmentRoms fragmentRoms = new FragmentRoms();
	public FragmentSaved fragmentSaved = new FragmentSaved();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				return i == 0 ? fragmentRoms : fragmentSaved;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		new ExternalAdJSON(this);
	}

	/**
	 * Scans the storage for files with the ROM extensions; the scanner calls refreshFromTask
	 * when it has added them.
	 */
	public void searchFiles() {
		new RomScanner(this).execute(getResources().getStringArray(R.array.file_chooser_filters));
	}

	public void refreshFromTask() {
		fragmentRoms.refresh();
	}
}
