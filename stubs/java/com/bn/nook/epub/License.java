package com.bn.nook.epub;

/**
 * Stand-in for the device platform's EPUB license: a small working replacement written from its
 * callers. It holds no key and refuses every passhash.
 */
public class License {
	/**
	 * Refuses: no passhash unlocks the license.
	 */
	public boolean decryptKeyBytesWithPasshash(byte[] passhash) {
		return false;
	}

	/**
	 * No key is ever decrypted.
	 */
	public byte[] getDecryptedKeyBytes() {
		return null;
	}
}
