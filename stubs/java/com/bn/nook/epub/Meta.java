package com.bn.nook.epub;

/**
 * Stand-in for the device platform's EPUB metadata: a small working replacement written from its
 * callers.
 */
public class Meta {
	public enum ReadingDirection {
		leftToRight, rightToLeft;

		/**
		 * "rtl" reads right to left; anything else, null included, left to right.
		 */
		public static ReadingDirection fromString(String dir) {
			return "rtl".equals(dir) ? rightToLeft : leftToRight;
		}
	}
}
