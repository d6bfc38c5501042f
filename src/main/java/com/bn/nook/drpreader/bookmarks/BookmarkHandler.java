package com.bn.nook.drpreader.bookmarks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.bn.nook.db.Bookmarks;
import com.bn.nook.drpcommon.bookmarks.IBookmarkHandler;

import java.util.ArrayList;

/**
 * Keeps the bookmarks of a book in the bookmarks provider, one row per page index. The provider
 * notifies its URI on every change, and DRPReaderApp's observer then calls loadBookmarks.
 */
public class BookmarkHandler implements IBookmarkHandler {
	private static final String TAG = BookmarkHandler.class.getSimpleName();

	private final Handler handler;
	private final ContentResolver resolver;

	public BookmarkHandler(Handler handler, ContentResolver resolver) {
		this.handler = handler;
		this.resolver = resolver;
	}

	/**
	 * The page is a page index (page numbers equal indexes after parsing). bookDna is not stored.
	 */
	@Override
	public void addBookmark(int page, int bookDna, String ean) {
		ContentValues values = new ContentValues();
		values.put(Bookmarks.EAN, ean);
		values.put(Bookmarks.PAGE, page);
		resolver.insert(Bookmarks.CONTENT_URI_CLIENT, values);
	}

	/**
	 * Page -1 removes all the bookmarks of the book.
	 */
	@Override
	public void removeBookmark(int page, String ean) {
		if (page == -1) {
			resolver.delete(Bookmarks.CONTENT_URI_CLIENT, Bookmarks.EAN + "=?", new String[] { ean });
		} else {
			resolver.delete(Bookmarks.CONTENT_URI_CLIENT, Bookmarks.EAN + "=? AND " + Bookmarks.PAGE + "=?",
					new String[] { ean, String.valueOf(page) });
		}
	}

	/**
	 * Posts CMD_SET_BOOKMARKS with the page indexes of the book, in page order.
	 */
	@Override
	public void loadBookmarks(String ean) {
		ArrayList<Integer> pages = new ArrayList<Integer>();
		Cursor c = resolver.query(Bookmarks.CONTENT_URI_CLIENT, new String[] { Bookmarks.PAGE },
				Bookmarks.EAN + "=?", new String[] { ean }, Bookmarks.PAGE + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				pages.add(c.getInt(0));
			}
			c.close();
		}
		Log.d(TAG, "Bookmarks of " + ean + ": " + pages);
		handler.obtainMessage(CMD_SET_BOOKMARKS, pages).sendToTarget();
	}
}
