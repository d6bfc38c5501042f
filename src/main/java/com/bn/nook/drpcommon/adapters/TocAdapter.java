package com.bn.nook.drpcommon.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.utils.ImageUtils;

import java.util.ArrayList;

/**
 * The scrubber's thumbnails, one per page. The pages come in reading order (ParsingTask reverses
 * a right-to-left book), so readLeftToRight changes nothing here.
 */
public class TocAdapter extends BaseAdapter {

	private DRPCommonActivity context;
	private ArrayList<Page> pages;
	/** Decoded on first show and kept, since the gallery asks again on every layout. */
	private Bitmap[] thumbnails;

	public TocAdapter(DRPCommonActivity context, ArrayList<Page> pages, boolean readLeftToRight) {
		this.context = context;
		this.pages = pages;
		thumbnails = new Bitmap[pages.size()];
	}

	public int getCount() {
		return pages.size();
	}

	public Object getItem(int position) {
		return pages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (thumbnails[position] == null) {
			thumbnails[position] = ImageUtils.loadScaledBitmapFromStream(pages.get(position).getThumbnail());
		}
		ImageView view = new ImageView(context);
		view.setLayoutParams(new Gallery.LayoutParams(Constants.THUMBNAIL_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(thumbnails[position]);
		return view;
	}
}
