package com.obralix.player.core;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a video file's duration, size, streams and frames through the platform's
 * MediaMetadataRetriever.
 */
public class VideoCore {
    private MediaMetadataRetriever mRetriever;

    /**
     * Throws when the file cannot be read. The platform reader reads each value when it is asked
     * for, so the three flags (duration, video, audio) change nothing here.
     */
    public void open(String path, boolean readDuration, boolean readVideo, boolean readAudio)
            throws IOException {
        if (!new File(path).canRead()) {
            throw new IOException("Cannot read " + path);
        }
        close();
        mRetriever = new MediaMetadataRetriever();
        mRetriever.setDataSource(path);
    }

    /**
     * In seconds; 0 when the file does not tell.
     */
    public double getDuration() {
        return getIntMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000.0;
    }

    public int getVideoStreamCount() {
        return "yes".equals(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) ? 1 : 0;
    }

    public int getVideoWidth() {
        return getIntMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public int getVideoHeight() {
        return getIntMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /**
     * A frame that stands for the video at path, or null when it has none.
     */
    public Bitmap getVideoFrame(String path) {
        return getVideoFrame(path, -1);
    }

    /**
     * The frame nearest timeUs (a negative time asks for any frame that stands for the video), or
     * null when there is none.
     */
    public static Bitmap getVideoFrame(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return timeUs < 0 ? retriever.getFrameAtTime()
                    : retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public void close() {
        if (mRetriever != null) {
            release(mRetriever);
            mRetriever = null;
        }
    }

    private int getIntMetadata(int key) {
        String value = mRetriever.extractMetadata(key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
