/*
 * Stand-in for the platform reader library's bookmarks list adapter: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows the bookmarks tab's rows: thumbnail, page label and article title. Subclasses load the
 * thumbnails from the book by overriding loadImage.
 */
public class CNPBookmarksListAdapter extends BaseAdapter {
	protected final Context context;
	private final ArrayList<CNPBookmarksItemData> items;

	public CNPBookmarksListAdapter(Context context, ArrayList<CNPBookmarksItemData> items) {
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
		CNPBookmarksItemData item = items.get(position);
		Bitmap thumbnail = item.getThumbnail() == null ? null : loadImage(item.getThumbnail());
		return CNPContentsListAdapter.row(context, convertView, thumbnail, null, item.getTitle(), item.getContent());
	}

	/**
	 * Reads a thumbnail from a file path; null leaves the row without a picture.
	 */
	protected Bitmap loadImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
