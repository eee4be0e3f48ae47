/*
 * Serves the single baby_image table through a content provider. query, insert and update pass
 * their selection straight to SQLite, and the URI is only used to build the URI of an inserted
 * row. The helper creates the table on the first database access, not in onCreate.
 */
package com.hi.abd.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own data per terminal (current_num): the time of the latest sync and the custom
 * picture (its address, and whether it is the one chosen). One table, baby_image.
 */
public class LocationDB extends ContentProvider {
	private static final String TABLE = "baby_image";

	public static final class ImageUriColumns {
		public static final Uri BABY_IMAGE_URI = Uri
				.parse("content://com.hi.abd.provider.LocationDB/baby_image");
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "location.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// custom_selected defaults to 0, so a row inserted without it counts as not
				// chosen.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " current_num TEXT, latest_sync_time TEXT, custom_url TEXT,"
						+ " custom_selected INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The URI is ignored: every query reads baby_image, with no grouping or having clause.
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLite's insert returns -1 on failure, which becomes null; otherwise the row id is
		// appended, for example .../baby_image/5.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
