/*
 * Stand-in for the platform reader library's contents list adapter: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the contents tab's rows: thumbnail, chapter number, name and summary. Subclasses load the
 * thumbnails from the book by overriding loadImage.
 */
public class CNPContentsListAdapter extends BaseAdapter {
	protected final Context context;
	private final ArrayList<CNPContentsItemData> items;

	public CNPContentsListAdapter(Context context, ArrayList<CNPContentsItemData> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return items.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CNPContentsItemData item = items.get(position);
		Bitmap thumbnail = item.getThumbnail() == null ? null : loadImage(item.getThumbnail());
		return row(context, convertView, thumbnail, item.getChapterNo(), item.getChapterName(), item.getSummary());
	}

	/**
	 * Reads a thumbnail from a file path; null leaves the row without a picture.
	 */
	protected Bitmap loadImage(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Builds (or refills convertView as) a list row: picture, number, bold title and text. A null
	 * picture or text is left out.
	 */
	static View row(Context context, View convertView, Bitmap picture, String number, String title, String text) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
			row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			ImageView image = new ImageView(context);
			image.setAdjustViewBounds(true);
			image.setMaxHeight(pad * 12);
			image.setMaxWidth(pad * 10);
			row.addView(image);
			TextView numberView = new TextView(context);
			numberView.setPadding(pad, 0, pad, 0);
			row.addView(numberView);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(pad, 0, 0, 0);
			TextView titleView = new TextView(context);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			texts.addView(titleView);
			texts.addView(new TextView(context));
			row.addView(texts);
		}
		ImageView image = (ImageView) row.getChildAt(0);
		image.setImageBitmap(picture);
		image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
		ViewGroup texts = (ViewGroup) row.getChildAt(2);
		setText((TextView) row.getChildAt(1), number);
		setText((TextView) texts.getChildAt(0), title);
		setText((TextView) texts.getChildAt(1), text);
		return row;
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
