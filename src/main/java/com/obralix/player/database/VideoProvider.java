/*
 * Serves the video library as a content provider over one SQLite table. Query, insert, update and
 * delete each run on VideoItem.TABLE_NAME with the caller's selection, values and sort order; the
 * uri plays no part beyond building the uri that insert returns. DatabaseHelper creates the table
 * through VideoItem on the first open, and onUpgrade does nothing.
 */
package com.obralix.player.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.obralix.player.bean.VideoItem;

/**
 * The video library behind VideoItem.VIDEO_URI: one table, queried and changed with the caller's
 * selection and selection args.
 */
public class VideoProvider extends ContentProvider {
	private static final String DATABASE_NAME = "video.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Built in onCreate; the database file is opened on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			VideoItem.createDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(VideoItem.TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Returns the new row's uri, its id appended, or null when nothing was inserted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(VideoItem.TABLE_NAME, null, values);
		// SQLite's insert returns -1 on failure, which gives null; a new row id of 7 gives the
		// given uri with /7 appended.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(VideoItem.TABLE_NAME, values, selection,
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(VideoItem.TABLE_NAME, selection,
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is offered for any uri.
		return null;
	}
}
