/*
 * Stand-in for the device's bookmarks database contract: a small working replacement written from
 * its callers.
 */
package com.bn.nook.db;

import android.net.Uri;

/**
 * The bookmarks provider's URI and columns. BookmarksProvider serves it.
 */
public final class Bookmarks {
	public static final String AUTHORITY = "com.bn.nook.db.bookmarks";
	public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://" + AUTHORITY + "/bookmarks");

	/** The book's ean (or its path when sideloaded). */
	public static final String EAN = "ean";
	/** The bookmarked page index. */
	public static final String PAGE = "page";

	private Bookmarks() {
	}
}
