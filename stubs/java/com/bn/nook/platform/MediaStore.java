/*
 * Stand-in for the device platform's extension of android.provider.MediaStore (the shop's
 * products): a small working replacement written from its callers.
 */
package com.bn.nook.platform;

import android.net.Uri;

/**
 * The products URI that ProductsProvider serves.
 */
public final class MediaStore {
	public static final String AUTHORITY = "com.bn.nook.platform.products";

	public static final class Docs {
		public static final class Products {
			public static final Uri INTERNAL_CONTENT_URI_CLIENT =
					Uri.parse("content://" + AUTHORITY + "/products");
		}
	}
}
