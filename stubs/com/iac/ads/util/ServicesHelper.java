/*
 * Stand-in for the ad service library, which is not part of this project and is not rebuilt
 * here. It lets the video list start; it shows no ads and talks to no server.
 */
package com.iac.ads.util;

import android.content.Context;

public class ServicesHelper {

	public static void start(Context context) {
	}
}
