package com.bravo.util;

/**
 * Stand-in for the device platform's native DRM interface: a small working replacement written from
 * its callers. It makes no passhash and stores none.
 */
public class AdobeNativeInterface {
	public static int doInitRmsdkPlatform() {
		return 0;
	}

	public static void cleanupRmsdkPlatform() {
	}

	/**
	 * Refuses: no passhash is made from the credentials.
	 */
	public static int setPassHash(String user, String password) {
		return -1;
	}

	/**
	 * Refuses: the hash is not stored.
	 */
	public static int setHash(String hash) {
		return -1;
	}

	/**
	 * There is never a hash.
	 */
	public static String getHash() {
		return null;
	}
}
