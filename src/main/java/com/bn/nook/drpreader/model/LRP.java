package com.bn.nook.drpreader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

/**
 * Last reading point: the page index read last, kept per book (keyed by ean) in the app's
 * preferences, and the state of the current check.
 */
public class LRP {
	private static final String TAG = LRP.class.getSimpleName();
	private static final String PREFS_NAME = "last_read_points";

	private static LRP instance;

	/** The position offered or applied last, -1 for none. */
	private int newLRP = -1;
	private boolean lrpChecked = false;

	public static synchronized LRP getInstance() {
		if (instance == null) {
			instance = new LRP();
		}
		return instance;
	}

	public int getNewLRP() {
		return newLRP;
	}

	public void setNewLRP(int newLRP) {
		this.newLRP = newLRP;
	}

	public boolean isLRPChecked() {
		return lrpChecked;
	}

	public void setLRPChecked(boolean lrpChecked) {
		this.lrpChecked = lrpChecked;
	}

	/**
	 * Saves the page index for the book. Only books opened by ean (bookDna 0) or sideloaded
	 * (bookDna 1) keep it, as only those look it up again; in-store reads (bookDna 2) do not.
	 */
	public static void saveLastReadPoint(int page, int bookDna, String ean, Context context) {
		if (bookDna != 0 && bookDna != 1) {
			return;
		}
		Log.d(TAG, "Save last read point " + page + " for " + ean);
		// commit, not apply: the shutdown broadcast may be the last chance to write it.
		getPrefs(context).edit().putInt(ean, page).commit();
	}

	/**
	 * Sends gotoMsg with the saved page index of the book, or with defaultFirstPage when there is
	 * none. A book without a saved position that does not start at page 0 is a right-to-left book
	 * opened for the first time, which also gets rtlFirstTimeMsg.
	 */
	public void loadOtherLRP(int curPageIndex, String ean, Context context, Handler handler,
			int gotoMsg, int rtlFirstTimeMsg, int defaultFirstPage) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs.contains(ean)) {
			handler.obtainMessage(gotoMsg, prefs.getInt(ean, defaultFirstPage)).sendToTarget();
		} else {
			handler.obtainMessage(gotoMsg, defaultFirstPage).sendToTarget();
			if (defaultFirstPage != 0) {
				handler.sendEmptyMessage(rtlFirstTimeMsg);
			}
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
