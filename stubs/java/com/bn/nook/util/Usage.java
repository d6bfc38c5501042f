/*
 * Stand-in for the device's usage reporting: a small working replacement written from its callers.
 * Events go to the log and the last ones are kept for reading back.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage events; the reader names its other events with strings of the same form.
 */
public enum Usage {
	DrpReader__product_closed;

	private static final String TAG = "Usage";
	private static final int MAX_EVENTS = 100;
	private static final List<String> sEvents = new ArrayList<String>();

	/** Records the event as "event: data". */
	public static synchronized void log(Context context, String event, String data) {
		String entry = event + ": " + data;
		Log.i(TAG, entry);
		if (sEvents.size() == MAX_EVENTS) {
			sEvents.remove(0);
		}
		sEvents.add(entry);
	}

	/** The last events, oldest first. */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(sEvents);
	}
}
