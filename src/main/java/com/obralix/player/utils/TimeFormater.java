package com.obralix.player.utils;

import java.util.Locale;

public class TimeFormater {

	/**
	 * Whole seconds as HH:MM:SS; the fraction is dropped, so 150.7 gives 00:02:30.
	 */
	public static String getDisplayTimeAtSecond(double seconds) {
		long total = (long) seconds;
		return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
	}

	/**
	 * A short interval text: 45 gives "45s", 90 gives "1m30s", 120 gives "2m".
	 */
	public static String formatIntervalSecond(int seconds) {
		if (seconds < 60) {
			return seconds + "s";
		}
		int rest = seconds % 60;
		return seconds / 60 + "m" + (rest == 0 ? "" : rest + "s");
	}
}
