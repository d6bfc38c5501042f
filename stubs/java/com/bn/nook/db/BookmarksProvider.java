/*
 * Stand-in for the device's bookmarks content provider (another app of the device): a small
 * working replacement written from its callers. The start and the tests register it.
 */
package com.bn.nook.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Bookmark rows (ean, page) in SQLite. Every insert and delete notifies Bookmarks.CONTENT_URI_CLIENT.
 */
public class BookmarksProvider extends ContentProvider {
	private static final String TABLE = "bookmarks";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Bookmarks.EAN + " TEXT, " + Bookmarks.PAGE + " INTEGER)");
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
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		notifyChange();
		return ContentUris.withAppendedId(Bookmarks.CONTENT_URI_CLIENT, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Bookmarks.CONTENT_URI_CLIENT, null);
	}
}
