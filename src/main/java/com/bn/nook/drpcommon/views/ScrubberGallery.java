package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The footer's strip of page thumbnails. Unlike the platform Gallery it never animates: a release
 * leaves the thumbnail under the middle centred, a fling moves nothing further, and a tapped
 * thumbnail is selected and clicked at once. A long press (the Gallery's) makes no click.
 */
public class ScrubberGallery extends Gallery {

	public ScrubberGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FooterView counts THUMBNAIL_WIDTH + 8 pixels per thumbnail.
		setSpacing(8);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View selected = getSelectedView();
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && selected != null) {
			// Centred before the Gallery handles the release, which then has nothing left to scroll.
			int galleryCenter = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
			super.onScroll(event, event, selected.getLeft() + selected.getWidth() / 2 - galleryCenter, 0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position < 0) {
			return false;
		}
		setSelection(position, false);
		performItemClick(getSelectedView(), position, getItemIdAtPosition(position));
		return true;
	}
}
