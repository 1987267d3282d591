/*
 * Holds one video's metadata in mutable fields and defines the schema of the "video" table. Most
 * column names come from MediaStore.Video.Media, and the rest are literal strings for extension,
 * last play, thumbnail and frame size. createDatabase builds its CREATE TABLE text from these
 * constants, so changing a constant renames the stored column. Equality is decided by id alone.
 */
package com.obralix.player.bean;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Video info
 */
public class VideoItem {
    private long mDateAdded;
    /**
     * FileListAdapter reads zero here as never played and hides the last-position label.
     */
    private long mDateLastPlay;
    private long mDateModified;
    private long mSize;
    private long id;

    private String mMimeType;
    /**
     * File path, read through getPath and setPath and stored under COLUMN_DATA; FileListAdapter
     * matches it against the last-watched path.
     */
    private String mData;
    private String mTitle;
    private String mDisplayName;
    private String mArtist;
    private String mAlbum;

    /**
     * Path of a cover image file; it may name a file that does not exist yet, and FileListAdapter
     * checks for that.
     */
    private String mThumbnailsPath;
    private String mExtension;
    private int mVideoWidth;
    private int mVideoHeight;

    private double mDuration;
    /**
     * Playback position last reached; FileListAdapter shows it through TimeFormater followed by
     * "/".
     */
    private double mTimeLastPlay;

    /** Content provider variables */
    public static Uri VIDEO_URI = Uri.parse("content://com.video.Player.popvideo.provider/video");
    /**
     * Declared INTEGER PRIMARY KEY in createDatabase, which SQLite treats as an alias of the
     * rowid.
     */
    public static final String COLUMN_ID = MediaStore.Video.Media._ID;
    public static final String COLUMN_DATA = MediaStore.Video.Media.DATA;
    /**
     * Columns with no MediaStore counterpart are named by literal strings from here down.
     */
    public static final String COLUMN_EXTENSION = "extension";
    public static final String COLUMN_DISPLAY_NAME = MediaStore.Video.Media.DISPLAY_NAME;
    public static final String COLUMN_SIZE = MediaStore.Video.Media.SIZE;
    public static final String COLUMN_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;
    public static final String COLUMN_DATE_ADDED = MediaStore.Video.Media.DATE_ADDED;
    public static final String COLUMN_DATE_MODIFYED = MediaStore.Video.Media.DATE_MODIFIED;
    public static final String COLUMN_TITLE = MediaStore.Video.Media.TITLE;
    public static final String COLUMN_DURATION = MediaStore.Video.Media.DURATION;
    public static final String COLUMN_ARTIST = MediaStore.Video.Media.ARTIST;
    public static final String COLUMN_ALBUM = MediaStore.Video.Media.ALBUM;
    public static final String COLUMN_DATE_LAST_PLAY = "date_last_play";
    public static final String COLUMN_TIME_LAST_PLAY = "time_last_play";
    public static final String COLUMN_THUMBNAILS_PATH = "thumbnails_path";
    public static final String COLUMN_VIDEO_WIDTH = "video_width";
    public static final String COLUMN_VIDEO_HEIGHT = "video_height";

    public static final String TABLE_NAME = "video";

    public long getId() {
        return id;
    }

    /**
     * This value alone decides equals, so changing it changes which items count as equal.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return mData;
    }

    public void setPath(String mData) {
        this.mData = mData;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    public void setDateAdded(long mDataAdded) {
        this.mDateAdded = mDataAdded;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public void setDateModified(long mDateModified) {
        this.mDateModified = mDateModified;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public double getDuration() {
        return mDuration;
    }

    public void setDuration(double duration) {
        this.mDuration = duration;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String mArtist) {
        this.mArtist = mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String mAlbum) {
        this.mAlbum = mAlbum;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String mExtension) {
        this.mExtension = mExtension;
    }

    public long getDateLastPlay() {
        return mDateLastPlay;
    }

    public void setDateLastPlay(long mDateLastPlay) {
        this.mDateLastPlay = mDateLastPlay;
    }

    public double getTimeLastPlay() {
        return mTimeLastPlay;
    }

    public void setTimeLastPlay(double mTimeLastPlay) {
        this.mTimeLastPlay = mTimeLastPlay;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int mWidth) {
        this.mVideoWidth = mWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int mHeight) {
        this.mVideoHeight = mHeight;
    }

    public String getThumbnailsPath() {
        return mThumbnailsPath;
    }

    public void setThumbnailsPath(String mThumbnailsPath) {
        this.mThumbnailsPath = mThumbnailsPath;
    }

    /**
     * Returns silently on a null db. Otherwise it runs one CREATE TABLE without IF NOT EXISTS, so
     * the table must not exist yet or execSQL throws SQLException.
     */
    public static void createDatabase(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + TABLE_NAME + " (");
        builder.append(VideoItem.COLUMN_ID + " INTEGER PRIMARY KEY,");
        builder.append(VideoItem.COLUMN_DATA + " TEXT,");
        builder.append(VideoItem.COLUMN_DISPLAY_NAME + " TEXT,");
        // SQLite does not enforce these type names: by its affinity rules LONG gets NUMERIC
        // affinity and DOUBLE gets REAL, so numbers keep integer or real storage.
        builder.append(VideoItem.COLUMN_SIZE + " LONG,");
        builder.append(VideoItem.COLUMN_MIME_TYPE + " TEXT,");
        builder.append(VideoItem.COLUMN_DATE_ADDED + " LONG,");
        builder.append(VideoItem.COLUMN_DATE_MODIFYED + " LONG,");
        builder.append(VideoItem.COLUMN_TITLE + " TEXT,");
        builder.append(VideoItem.COLUMN_DURATION + " LONG,");
        builder.append(VideoItem.COLUMN_ARTIST + " TEXT,");
        builder.append(VideoItem.COLUMN_ALBUM + " TEXT,");
        builder.append(VideoItem.COLUMN_THUMBNAILS_PATH + " TEXT,");
        builder.append(VideoItem.COLUMN_DATE_LAST_PLAY + " LONG,");
        builder.append(VideoItem.COLUMN_TIME_LAST_PLAY + " DOUBLE,");
        builder.append(VideoItem.COLUMN_VIDEO_HEIGHT + " INTEGER,");
        builder.append(VideoItem.COLUMN_VIDEO_WIDTH + " INTEGER,");
        // The last column has no trailing comma, so adding a column after it means adding one
        // here.
        builder.append(VideoItem.COLUMN_EXTENSION + " TEXT");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Compares ids only, so two items never given an id both hold 0 and count as equal whatever
     * their paths. FileListAdapter.removeVideo depends on this rule.
     */
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null) {
            if (o instanceof VideoItem) {
                VideoItem arg = (VideoItem) o;
                isEqual = (arg.getId() == this.getId());
            }
        }
        return isEqual;
    }
}
