package com.bn.nook.epub;

/**
 * Stand-in for the device platform's DRM activation record: a small working replacement written
 * from its callers. It refuses to decrypt any license.
 */
public class ActivationInfo {
	public static ActivationInfo createActivationInfo(byte[] fingerprint, String location) {
		return new ActivationInfo();
	}

	/**
	 * Refuses: no activation unlocks a license.
	 */
	public boolean decryptEncryptionKey(License license) {
		return false;
	}
}
