package com.bn.nook.drpcommon.adapters;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.BitmapHolder;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.tasks.ImgFetcher;
import com.bn.nook.drpcommon.views.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The page gallery's adapter. A position is a page in portrait and a spread in landscape: the
 * cover alone, then pages 2k-1 and 2k side by side. Each view is a new ImageViewTouch; the images
 * load in the background through ImgFetcher into a cache shared with the views.
 */
public class ContentAdapter extends BaseAdapter {

	private DRPCommonActivity context;
	private ArrayList<Page> pages;
	private boolean spreads;
	/** Images by position. ImageViewTouch swaps in the full-size image, synchronized on it. */
	private final HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	/** Positions being fetched, guarded by bitmapCache. */
	private final HashSet<Integer> loading = new HashSet<Integer>();
	private AdapterView<?> gallery;

	/**
	 * Receives the fetched images on the main thread and shows each in the view of its position,
	 * if that view still has none.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != ImgFetcher.CMD_IMAGE_FETCHED) {
				return;
			}
			BitmapHolder bh = (BitmapHolder) msg.obj;
			synchronized (bitmapCache) {
				loading.remove(bh.getPage());
				if (bh.getBmp() != null) {
					bitmapCache.put(bh.getPage(), bh.getBmp());
				}
			}
			// The gallery may have moved on to another adapter, whose positions mean other pages.
			if (bh.getBmp() == null || gallery == null || gallery.getAdapter() != ContentAdapter.this) {
				return;
			}
			for (int i = 0; i < gallery.getChildCount(); i++) {
				ImageViewTouch view = (ImageViewTouch) gallery.getChildAt(i);
				if (view.getPosition() == bh.getPage() && view.getBitmapDisplayed() == null) {
					show(view, bh.getBmp());
				}
			}
		}
	};

	public ContentAdapter(DRPCommonActivity context, ArrayList<Page> pages, int orientation) {
		this.context = context;
		this.pages = pages;
		this.spreads = orientation != Configuration.ORIENTATION_PORTRAIT;
	}

	public int getCount() {
		if (!spreads || pages.isEmpty()) {
			return pages.size();
		}
		return 1 + pages.size() / 2;
	}

	public Object getItem(int position) {
		return pages.get(spreads && position > 0 ? 2 * position - 1 : position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		gallery = (AdapterView<?>) parent;
		ImageViewTouch view = new ImageViewTouch(context);
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setPosition(position);
		view.setBitmapCache(bitmapCache);
		Bitmap bitmap;
		synchronized (bitmapCache) {
			bitmap = bitmapCache.get(position);
		}
		if (bitmap != null) {
			show(view, bitmap);
		} else {
			loadImage(position);
		}
		return view;
	}

	private void show(ImageViewTouch view, Bitmap bitmap) {
		int position = view.getPosition();
		view.setTouchImageBitmap(bitmap, false, ((Page) getItem(position)).getImage(), secondImage(position));
	}

	/**
	 * The image of the spread's right page, or null where the position shows a single page.
	 */
	private String secondImage(int position) {
		return spreads && position > 0 && 2 * position < pages.size() ? pages.get(2 * position).getImage() : null;
	}

	/**
	 * Starts fetching the image of a position unless it is cached or on its way. Any thread may
	 * call it; the result arrives on the main thread.
	 */
	public void loadImage(int position) {
		synchronized (bitmapCache) {
			if (position < 0 || position >= getCount() || bitmapCache.containsKey(position)
					|| !loading.add(position)) {
				return;
			}
		}
		String image = ((Page) getItem(position)).getImage();
		ImgFetcher fetcher;
		if (context.getParameters().loadScaledImages()) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			fetcher = new ImgFetcher(image, secondImage(position), position, true, dm.widthPixels, dm.heightPixels);
		} else {
			fetcher = new ImgFetcher(image, secondImage(position), position);
		}
		fetcher.setHandler(handler);
		context.addAppTask(fetcher);
	}

	public void clearCache() {
		synchronized (bitmapCache) {
			bitmapCache.clear();
		}
	}

	/**
	 * Keeps the images of the centre position and its two neighbours only.
	 */
	public void setCenterPosition(int position) {
		synchronized (bitmapCache) {
			bitmapCache.keySet().retainAll(Arrays.asList(position - 1, position, position + 1));
		}
	}
}
