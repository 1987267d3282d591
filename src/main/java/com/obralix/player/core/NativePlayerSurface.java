/*
 * Plays one file through a MediaPlayer shown on this SurfaceView and reports each change to the
 * PlayStateListener. open() reads the video size through VideoCore and prepares the player;
 * play(), pause(), resume() and seek() drive it; close() releases it. While playback runs, a
 * main-thread Handler repeats mRefreshProgress once a second to report position and duration. The
 * listener must be set before open() or any playback call, because every report goes straight to
 * it. The surface callbacks attach the player's display while the surface exists and detach it
 * when the surface goes.
 */
package com.obralix.player.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obralix.player.activities.PlayStateListener;
import com.obralix.player.utils.FileSystemUtil;
import com.obralix.player.utils.ImageUtil;
import com.obralix.player.utils.Log;
import com.obralix.player.utils.StorageUtil;

import java.io.File;

/**
 * Shows and plays one video through the platform's MediaPlayer, and tells its PlayStateListener
 * what happens, on the main thread.
 */
public class NativePlayerSurface extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = NativePlayerSurface.class.getSimpleName();
    private static final long PROGRESS_INTERVAL_MILLS = 1000;
    /**
     * Built once, when the class loads, from the external storage directory at that moment.
     */
    private static final String SCREENSHOT_SAVE_PATH = StorageUtil
            .getExternalStorageDirectory() + "/VideoPlayer/screenshots/";

    /**
     * Bound to the main looper, so progress reports reach the listener on the main thread
     * whichever thread starts playback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayStateListener mPlayStateListener;
    private MediaPlayer mMediaPlayer;
    private File mFile;
    /**
     * Started and not ended; a paused player is still playing.
     */
    private boolean mPlaying = false;
    /**
     * True from pause() until resume(), play(), completion or close().
     */
    private boolean mPause = false;
    /**
     * Set by readVideoInfo; a file whose metadata cannot be read leaves this and both sizes as the
     * previous open set them.
     */
    private boolean mIsVideo = false;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Seconds, from the prepared player's milliseconds: 120000 ms gives 120.0.
     */
    private double mDuration;

    /**
     * Reports once and then reposts itself, so it repeats every PROGRESS_INTERVAL_MILLS until it
     * is removed from the handler.
     */
    private final Runnable mRefreshProgress = new Runnable() {
        @Override
        public void run() {
            mPlayStateListener.onPlaying(getCurrentTime(), getDuration());
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MILLS);
        }
    };

    public NativePlayerSurface(Context context) {
        super(context);
        // Lets the surface callbacks below give the player a display only while the surface
        // exists.
        getHolder().addCallback(this);
    }

    public void setPlayStateListener(PlayStateListener listener) {
        mPlayStateListener = listener;
    }

    /**
     * Prepares the file for playback without starting it.
     */
    public boolean open(String path) {
        // Set before anything can fail, so onOpenFail and every later report name the file that
        // was asked for.
        mFile = new File(path);
        // Size and stream info come from a separate metadata reader before the player is built; a
        // failure there is only logged and does not stop the open.
        readVideoInfo(path);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setDataSource(path);
            // Synchronous, so open() returns only once the duration is known or the file was
            // rejected.
            mMediaPlayer.prepare();
            mDuration = mMediaPlayer.getDuration() / 1000.0;
        } catch (Exception e) {
            Log.d(TAG, "Fail to open " + path + ": " + e);
            // Released and nulled when the data source or prepare fails, so play() and seek() then
            // return without doing anything.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPlayStateListener.onOpenFail(mFile);
            return false;
        }
        mPlayStateListener.onOpenSuccess(mFile);
        return true;
    }

    private void readVideoInfo(String path) {
        VideoCore videoCore = new VideoCore();
        try {
            // Only the video flag is true, but VideoCore reads every value on request whatever the
            // flags say.
            videoCore.open(path, false, true, false);
            mIsVideo = videoCore.getVideoStreamCount() > 0;
            mVideoWidth = videoCore.getVideoWidth();
            mVideoHeight = videoCore.getVideoHeight();
        } catch (Exception e) {
            Log.d(TAG, "No video info for " + path + ": " + e);
        } finally {
            // In finally, so a failed read still frees the retriever.
            videoCore.close();
        }
    }

    public void play() {
        // Returns without reporting when no file is open or the open failed.
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.start();
        mPlaying = true;
        mPause = false;
        mPlayStateListener.onPlayStart(mFile);
        // Posts one immediate progress report, then one each second.
        startRefreshProgress();
    }

    public void pause() {
        mMediaPlayer.pause();
        mPause = true;
        // Progress reports end here, so none arrives after the pause report.
        stopRrefreshProgress();
        mPlayStateListener.onPlayPause(mFile);
    }

    public void resume() {
        mMediaPlayer.start();
        mPause = false;
        mPlayStateListener.onPlayResume(mFile);
        startRefreshProgress();
    }

    /**
     * Moves to seconds; a player that is not playing starts playing there.
     */
    public void seek(double seconds) {
        if (mMediaPlayer == null) {
            return;
        }
        // A seek before playback first starts it from the beginning and then jumps.
        if (!mPlaying) {
            play();
        }
        // Seconds to milliseconds, truncated: 30.5 gives 30500.
        mMediaPlayer.seekTo((int) (seconds * 1000));
        // Replaces the tick that play() posted, so the next report already shows the new position.
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        // Removing first keeps a single tick chain, however often playback starts.
        mHandler.removeCallbacks(mRefreshProgress);
        mHandler.post(mRefreshProgress);
    }

    public void stopRrefreshProgress() {
        mHandler.removeCallbacks(mRefreshProgress);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPause() {
        return mPause;
    }

    /**
     * Asks the MediaPlayer itself, unlike isPlaying(), which stays true while paused.
     */
    public boolean isNativePlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * In seconds, 0 until a file is open.
     */
    public double getDuration() {
        return mDuration;
    }

    /**
     * In seconds, 0 once closed.
     */
    public double getCurrentTime() {
        // The player counts milliseconds: 30500 becomes 30.5.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() / 1000.0 : 0;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Saves the frame at the current position as a PNG and returns its path, or null when there
     * is no frame.
     */
    public String saveCurrentScreenShot() {
        // Seconds to microseconds through whole milliseconds: 2.0004 s rounds to 2000 ms, which
        // gives 2000000 µs.
        long timeUs = Math.round(getCurrentTime() * 1000) * 1000L;
        // The frame comes from the file through a fresh metadata reader, not from the playing
        // MediaPlayer.
        Bitmap frame = VideoCore.getVideoFrame(mFile.getPath(), timeUs);
        if (frame == null) {
            return null;
        }
        File folder = new File(SCREENSHOT_SAVE_PATH);
        folder.mkdirs();
        // The millisecond timestamp keeps shots of one file taken at different moments from
        // replacing each other.
        File saveFile = new File(folder, mFile.getName() + "_" + System.currentTimeMillis() + ".png");
        FileSystemUtil.writeDataToFile(saveFile, ImageUtil.bitmapToBytes(frame));
        // FileSystemUtil only logs a failed write, so whether the file now exists decides the
        // result.
        return saveFile.exists() ? saveFile.getPath() : null;
    }

    public void close() {
        // Ends the progress ticks first, so no report follows close().
        stopRrefreshProgress();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Both flags are cleared, so isPlaying() and isPause() are false after close() even in
        // mid-playback.
        mPlaying = false;
        mPause = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ends the state play() began; the player itself stays allocated until close().
        mPlaying = false;
        mPause = false;
        stopRrefreshProgress();
        mPlayStateListener.onPlayStop(mFile);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Play error " + what + "/" + extra + " on " + mFile);
        mPlayStateListener.onPlayError(mFile);
        // false hands over to onCompletion, which ends playback.
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            // A player opened before its surface existed gets its display here.
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the display from the surface that is going away.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
