package com.bn.nook.afdrm;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the device platform's EPUB content loader: a small working replacement written from
 * its callers. Serves the entries of one open EPUB; decryption refuses.
 */
public class EPUBContentLoader {
	private static ZipFile zip;

	/**
	 * Returns 0 when the file opened, -1 otherwise.
	 */
	public static synchronized int open(String fileName) {
		close();
		try {
			zip = new ZipFile(fileName);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Refuses: no key decrypts an entry.
	 */
	public static byte[] get(String name, byte[] key) {
		return null;
	}

	/**
	 * The stored bytes of the entry, or null when it is missing or nothing is open.
	 */
	public static synchronized byte[] getNoDecrypt(String name) {
		ZipEntry entry = (zip != null) ? zip.getEntry(name) : null;
		if (entry == null) {
			return null;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	public static synchronized void close() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
			}
			zip = null;
		}
	}
}
