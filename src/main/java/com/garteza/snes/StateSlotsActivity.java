package com.garteza.snes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class StateSlotsActivity {

	/**
	 * The screenshot kept beside a state file, named as the state file plus ".png"; null when
	 * there is none.
	 */
	public static Bitmap getScreenshot(File file) {
		File png = new File(file.getPath() + ".png");
		if (!png.exists())
			return null;
		return BitmapFactory.decodeFile(png.getPath());
	}
}
