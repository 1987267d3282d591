package com.obralix.player.utils;

import android.os.Environment;

import java.io.File;

/**
 * The platform's external storage, where videos are scanned and thumbnails are kept.
 */
public class StorageUtil {

	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}
}
