package com.obralix.player.activities;

import java.io.File;

/**
 * What the player surface reports to the player screen, on the main thread.
 */
public interface PlayStateListener {
	void onOpenSuccess(File file);

	void onOpenFail(File file);

	void onPlayStart(File file);

	void onPlayPause(File file);

	void onPlayResume(File file);

	void onPlayStop(File file);

	void onPlayError(File file);

	/**
	 * Both in seconds.
	 */
	void onPlaying(double currentPosition, double duration);
}
