package com.obralix.player.utils;

import java.util.Locale;

public class StringUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * A size in bytes with its unit, one decimal past bytes: 1536 gives "1.5 KB".
	 */
	public static String formatFileSize2(long bytes) {
		if (bytes < 1024) {
			return bytes + " " + UNITS[0];
		}
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
	}
}
