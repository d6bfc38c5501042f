package com.bn.nook.drpcommon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.content.ContentReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images of the open book, read through ContentReader. A null result means the image
 * could not be read.
 */
public class ImageUtils {
	private static final String TAG = "AF/DRP/ImageUtils";

	/**
	 * The full-size image of a page, or of a spread when url2 is given: both pages side by side in
	 * one bitmap. The cover always stands alone.
	 */
	public static Bitmap loadMultiBitmap(String url, String url2, boolean cover) {
		return loadScaledMultiBitmap(url, url2, cover, 0, 0);
	}

	/**
	 * As loadMultiBitmap, each page decoded at the smallest power-of-two reduction that still
	 * covers its share of width x height (a spread page gets half the width). A width of 0 or less
	 * keeps the full size.
	 */
	public static Bitmap loadScaledMultiBitmap(String url, String url2, boolean cover, int width, int height) {
		if (url2 == null || cover) {
			return decode(url, width, height);
		}
		Bitmap left = decode(url, width / 2, height);
		Bitmap right = decode(url2, width / 2, height);
		if (left == null || right == null) {
			return left != null ? left : right;
		}
		Bitmap spread = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
				Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(spread);
		canvas.drawBitmap(left, 0, 0, null);
		canvas.drawBitmap(right, left.getWidth(), 0, null);
		left.recycle();
		right.recycle();
		return spread;
	}

	/**
	 * A thumbnail, reduced to about Constants.THUMBNAIL_WIDTH pixels wide.
	 */
	public static Bitmap loadScaledBitmapFromStream(String path) {
		return decode(path, Constants.THUMBNAIL_WIDTH, 0);
	}

	private static Bitmap decode(String path, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width > 0) {
				options.inJustDecodeBounds = true;
				options.inSampleSize = 1;
				decodeStream(path, options);
				// The largest power of two that keeps the image at least width x height.
				while (options.outWidth / (options.inSampleSize * 2) >= width
						&& options.outHeight / (options.inSampleSize * 2) >= height) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
			}
			return decodeStream(path, options);
		} catch (IOException e) {
			Log.e(TAG, "failed to load image " + path, e);
			return null;
		}
	}

	private static Bitmap decodeStream(String path, BitmapFactory.Options options) throws IOException {
		InputStream in = ContentReader.getInstance().get(path);
		// No stream while no book is open.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
