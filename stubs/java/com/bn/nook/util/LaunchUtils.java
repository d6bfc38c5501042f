/*
 * Stand-in for the device's launch helpers: a small working replacement written from its callers.
 * The shop app that handles the intent is outside.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

public class LaunchUtils {
	public static final String ACTION_SHOW_PRODUCT_DETAILS = "com.bn.nook.action.SHOW_PRODUCT_DETAILS";
	public static final String EXTRA_PRODUCT_DETAILS_EAN = "product_details_ean";

	/** Opens the shop's details of the product with this ean. */
	public static void launchDetailsActivity(Context context, String ean, int arg1, int arg2) {
		Intent intent = new Intent(ACTION_SHOW_PRODUCT_DETAILS);
		intent.putExtra(EXTRA_PRODUCT_DETAILS_EAN, ean);
		context.startActivity(intent);
	}
}
