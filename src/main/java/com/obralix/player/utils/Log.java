package com.obralix.player.utils;

/**
 * Debug logging through android.util.Log. Any message is accepted, null included.
 */
public class Log {

	public static void d(String tag, Object msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
