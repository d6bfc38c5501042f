package com.adobe.adept.client;

import java.util.Base64;

/**
 * Stand-in for the DRM client's Base64 helper: a small working replacement written from its callers.
 */
public class Base64Util {
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
