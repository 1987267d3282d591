package com.obralix.player.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the path of the video played last, for the list's Continue marker and menu.
 */
public class LastWatchedVideoUtil {
	private static final String KEY_LAST_WATCHED_VIDEO_PATH = "LastWatchedVideoPath";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
	}

	public static void saveLastWatchVideoPath(Context context, String path) {
		getPreferences(context).edit().putString(KEY_LAST_WATCHED_VIDEO_PATH, path).commit();
	}

	/**
	 * Null until a video was played.
	 */
	public static String getLastWathchedVideoPath(Context context) {
		return getPreferences(context).getString(KEY_LAST_WATCHED_VIDEO_PATH, null);
	}
}
