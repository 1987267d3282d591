/*
 * Stores video records through the ContentResolver at VideoItem.VIDEO_URI, using the file path in
 * the "_data" column as the lookup key for existence checks, reads, updates and deletes.
 * populateVideoItem turns a VideoItem into ContentValues for insert and update, and buildVideoItem
 * turns a cursor row back into a VideoItem. Both use the same column names. Each query method
 * opens its own cursor and closes it before returning.
 */
package com.obralix.player.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obralix.player.bean.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideoDatabaseManger {

	private final String TAG = VideoDatabaseManger.class.getSimpleName();
	/**
	 * Created lazily from the first Context passed to getInstance; later calls return it and
	 * ignore their argument.
	 */
	private static VideoDatabaseManger sInstance;

	private final Context mContext;

	public static VideoDatabaseManger getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new VideoDatabaseManger(context);
		}
		return sInstance;
	}

	public VideoDatabaseManger(Context context) {
		this.mContext = context;
	}

	/**
	 * True when at least one row's "_data" equals path. The scanner uses this to choose between
	 * insert and update.
	 */
	public boolean isVideoExist(String path) {

		boolean isExist = false;
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(VideoItem.VIDEO_URI, null,
				"_data=?", new String[] { path }, null);
		if (cursor.moveToFirst()) {
			isExist = true;
		}
		cursor.close();

		return isExist;
	}

	/**
	 * True when the table holds any row at all; no selection is applied.
	 */
	public boolean hasVideo() {

		boolean hasVideo = false;
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(VideoItem.VIDEO_URI, null, null,
				null, null);
		if (cursor.getCount() > 0) {
			hasVideo = true;
		}
		cursor.close();
		return hasVideo;
	}

	/**
	 * Overwrites the item's date added with the current time in milliseconds before writing. The
	 * new id comes from the last segment of the returned URI, so ".../42" gives 42. The result
	 * stays -1 if insert returns null or that segment is not all digits.
	 */
	public long insertVideoItem(VideoItem videoItem) {
		long addVideoId = -1;
		ContentResolver contentResolver = mContext.getContentResolver();
		videoItem.setDateAdded(System.currentTimeMillis());
		Uri uri = contentResolver.insert(VideoItem.VIDEO_URI,
				populateVideoItem(videoItem));
		if (uri != null) {
			String id = uri.getLastPathSegment();
			if (TextUtils.isDigitsOnly(id)) {
				addVideoId = Long.parseLong(id);
			}
		}
		return addVideoId;
	}

	/**
	 * Returns null for a null or empty path or when no row matches. If several rows share the
	 * path, the "title DESC" order decides which row is read first.
	 */
	public VideoItem queryVideoItem(String path) {

		VideoItem videoItem = null;
		if (!TextUtils.isEmpty(path)) {
			ContentResolver resolver = mContext.getContentResolver();
			Cursor cursor = resolver.query(VideoItem.VIDEO_URI, null,
					"_data=?", new String[] { path },
					"title DESC");
			if (cursor.moveToFirst()) {
				videoItem = buildVideoItem(cursor);
			}
			cursor.close();
		}

		return videoItem;
	}

	/**
	 * Reads only the row the cursor is already positioned on; callers move the cursor first. The
	 * column names must match the keys written by populateVideoItem.
	 */
	private VideoItem buildVideoItem(Cursor cursor) {

		VideoItem videoItem = new VideoItem();
		videoItem.setId(cursor.getInt(cursor
				.getColumnIndex("_id")));
		videoItem.setPath(cursor.getString(cursor
				.getColumnIndex("_data")));
		videoItem.setDisplayName(cursor.getString(cursor
				.getColumnIndex("_display_name")));
		videoItem.setSize(cursor.getLong(cursor
				.getColumnIndex("_size")));
		videoItem.setMimeType(cursor.getString(cursor
				.getColumnIndex("mime_type")));
		videoItem.setDateAdded(cursor.getLong(cursor
				.getColumnIndex("date_added")));
		videoItem.setDateModified(cursor.getLong(cursor
				.getColumnIndex("date_modified")));
		videoItem.setTitle(cursor.getString(cursor
				.getColumnIndex("title")));
		videoItem.setDuration(cursor.getInt(cursor
				.getColumnIndex("duration")));
		videoItem.setArtist(cursor.getString(cursor
				.getColumnIndex("artist")));
		videoItem.setAlbum(cursor.getString(cursor
				.getColumnIndex("album")));
		videoItem.setThumbnailsPath(cursor.getString(cursor
				.getColumnIndex("thumbnails_path")));
		videoItem.setDateLastPlay(cursor.getLong(cursor
				.getColumnIndex("date_last_play")));
		videoItem.setTimeLastPlay(cursor.getDouble(cursor
				.getColumnIndex("time_last_play")));
		videoItem.setVideoHeight(cursor.getInt(cursor
				.getColumnIndex("video_height")));
		videoItem.setVideoWidth(cursor.getInt(cursor
				.getColumnIndex("video_width")));
		videoItem.setExtension(cursor.getString(cursor
				.getColumnIndex("extension")));
		return videoItem;
	}

	/**
	 * Returns -1 for a null or empty path without touching the table; otherwise returns the
	 * resolver's count of deleted rows.
	 */
	public int deleteVideoItem(String path) {

		int deleteResultCode = -1;
		if (!TextUtils.isEmpty(path)) {
			ContentResolver resolver = mContext.getContentResolver();
			deleteResultCode = resolver.delete(VideoItem.VIDEO_URI,
					"_data=?", new String[] { path });
		}
		return deleteResultCode;
	}

	/**
	 * Rows are matched by the item's own path, so a changed path cannot be saved here; it simply
	 * matches nothing. All columns are rewritten, including date_added as the item holds it. A
	 * null item gives -1.
	 */
	public int updateVideoItem(VideoItem videoItem) {

		int updateResultCode = -1;
		if (videoItem != null) {
			ContentResolver resolver = mContext.getContentResolver();
			updateResultCode = resolver.update(VideoItem.VIDEO_URI,
					populateVideoItem(videoItem), "_data=?",
					new String[] { videoItem.getPath() });
		}

		return updateResultCode;
	}

	/**
	 * A null item yields empty ContentValues rather than an exception.
	 */
	private ContentValues populateVideoItem(VideoItem videoItem) {

		ContentValues values = new ContentValues();
		if (videoItem != null) {
			values.put("_data", videoItem.getPath());
			values.put("_display_name", videoItem.getDisplayName());
			values.put("_size", videoItem.getSize());
			values.put("mime_type", videoItem.getMimeType());
			values.put("date_added", videoItem.getDateAdded());
			values.put("date_modified", videoItem.getDateModified());
			values.put("title", videoItem.getTitle());
			values.put("duration", videoItem.getDuration());
			values.put("artist", videoItem.getArtist());
			values.put("album", videoItem.getAlbum());
			values.put("thumbnails_path",
					videoItem.getThumbnailsPath());
			values.put("date_last_play", videoItem.getDateLastPlay());
			values.put("time_last_play", videoItem.getTimeLastPlay());
			values.put("video_height", videoItem.getVideoHeight());
			values.put("video_width", videoItem.getVideoWidth());
			values.put("extension", videoItem.getExtension());
		}

		return values;
	}

	/**
	 * The null selection removes every row; the scanner calls this at the start of each folder
	 * scan.
	 */
	public int deleteAllVideoItem() {
		ContentResolver resolver = mContext.getContentResolver();
		return resolver.delete(VideoItem.VIDEO_URI, null, null);
	}

	/**
	 * Rows come sorted by title, descending. A null cursor or an empty table both give an empty
	 * list, never null.
	 */
	public List<VideoItem> queryAllVideoItem() {
		List<VideoItem> videoItems = new ArrayList<VideoItem>();
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(VideoItem.VIDEO_URI, null, null, null,
				"title DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				VideoItem videoItem = buildVideoItem(cursor);
				videoItems.add(videoItem);
			}
			cursor.close();
			return videoItems;
		} else {
			return videoItems;
		}

	}
}
