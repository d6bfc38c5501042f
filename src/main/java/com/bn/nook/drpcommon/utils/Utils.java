package com.bn.nook.drpcommon.utils;

import android.app.Activity;

public class Utils {

	/**
	 * The orientation of the activity's current resources, one of the Configuration.ORIENTATION_
	 * values.
	 */
	public static int getOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}
}
