/*
 * Drives a one-second clock on the main looper: start() removes any pending tick and runs one at
 * once, and each tick reports the wall-clock time to the listener, if set, then reposts itself
 * until stop().
 */
package com.obralix.player.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The player's clock: reports the current time when started and then every second until stopped.
 */
public class Calculagraph {
	private static final long INTERVAL_MILLS = 1000;

	public interface TimeChangeListener {
		void onTimeChange(long timeMills);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TimeChangeListener mTimeChangeListener;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mTimeChangeListener != null) {
				mTimeChangeListener.onTimeChange(System.currentTimeMillis());
			}
			mHandler.postDelayed(this, INTERVAL_MILLS);
		}
	};

	public void setTimeChangeListener(TimeChangeListener listener) {
		mTimeChangeListener = listener;
	}

	public void start() {
		mHandler.removeCallbacks(mTick);
		// The first tick runs on the calling thread; the ones after it run on the main thread.
		mTick.run();
	}

	public void stop() {
		mHandler.removeCallbacks(mTick);
	}
}
