package com.obralix.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the covers the scanner saved.
 */
public class ImageManager {
	private static ImageManager sInstance;

	public static ImageManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	/**
	 * The decoded image, or null when the file is missing or is not an image.
	 */
	public Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
