/*
 * Reads and writes the system brightness and its automatic mode through Settings.System, and sets
 * a single window's brightness as a fraction of MAX_BRIGHTNESS. The system writers change the
 * device-wide setting, while setBrightness touches only the given activity's window.
 */
package com.obralix.player.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * System brightness (0..255) and its automatic mode, and the brightness of one window.
 */
public class BrightnessUtil {
	public static final int MAX_BRIGHTNESS = 255;

	public static boolean isAutoBrightness(ContentResolver resolver) {
		// A mode that was never set counts as manual.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public static int getScreenBrightness(Context context) {
		// A brightness that was never set counts as full, 255.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
	}

	public static void startAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/**
	 * Sets this window's brightness alone; the system value is left as it is.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0..255 onto 0.0..1.0: 51 gives 0.2 and 255 gives 1.0.
		lp.screenBrightness = brightness / (float) MAX_BRIGHTNESS;
		activity.getWindow().setAttributes(lp);
	}
}
