package com.obralix.player.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.video.Player.popvideo.R;

/**
 * Splash screen shown over the video list while it loads; dismiss() closes it.
 */
public class WelcomeActivity extends Activity {
	private static WelcomeActivity sInstance;
	/**
	 * Set when dismiss() comes before the splash screen is up, so it closes as soon as it opens.
	 */
	private static boolean sDismissPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		name.setTextSize(32);
		name.setGravity(Gravity.CENTER);
		setContentView(name);
		if (sDismissPending) {
			sDismissPending = false;
			finish();
		} else {
			sInstance = this;
		}
	}

	public static void dismiss() {
		if (sInstance != null) {
			sInstance.finish();
			sInstance = null;
		} else {
			sDismissPending = true;
		}
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
