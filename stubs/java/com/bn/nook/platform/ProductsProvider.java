/*
 * Stand-in for the shop's products content provider (another app of the device): a small working
 * replacement written from its callers. The start and the tests register it and insert rows.
 */
package com.bn.nook.platform;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Product rows (ean, title, product_type, publisher, date_published, isSample) in SQLite.
 */
public class ProductsProvider extends ContentProvider {
	private static final String TABLE = "products";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "products.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, "
						+ "title TEXT, product_type TEXT, publisher TEXT, date_published TEXT, "
						+ "isSample INTEGER DEFAULT 0)");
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
		return ContentUris.withAppendedId(MediaStore.Docs.Products.INTERNAL_CONTENT_URI_CLIENT, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
