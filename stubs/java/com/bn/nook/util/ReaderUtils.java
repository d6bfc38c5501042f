package com.bn.nook.util;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the device platform's reader utilities: a small working replacement written from its
 * callers. Maps file names to MIME types and names the card-hash provider.
 */
public class ReaderUtils {
	/** Rows with a "hash" column, served by CardHashProvider. */
	public static final Uri CCHASH_EPUB_CONTENT_URI = Uri.parse("content://" + CardHashProvider.AUTHORITY + "/epub");

	private static final String CBZ_MIME_TYPE = "application/x-cbz";
	private static final Set<String> IMAGE_MIME_TYPES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("image/jpeg", "image/png", "image/gif", "image/bmp")));

	public static String getCBZMIMEType() {
		return CBZ_MIME_TYPE;
	}

	public static Set<String> getImageMIMETypes() {
		return IMAGE_MIME_TYPES;
	}

	/**
	 * The MIME type for the file name's extension, or null when it is not known.
	 */
	public static String getMimeType(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		switch (ext) {
		case "epub":
			return "application/epub+zip";
		case "cbz":
			return CBZ_MIME_TYPE;
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "gif":
			return "image/gif";
		case "bmp":
			return "image/bmp";
		default:
			return null;
		}
	}
}
