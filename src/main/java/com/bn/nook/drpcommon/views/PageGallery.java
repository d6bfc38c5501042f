package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.bn.nook.drpcommon.DRPCommonActivity;

/**
 * Shows the pages, or in text mode the articles, one at a time. Its own gestures take the place of
 * the platform Gallery's: a drag moves the pages under the finger and the release settles at once
 * on the page in the middle (or, after a fling, on the next or previous one); a tap near a side
 * edge turns the page, any other tap sends SHOW_TOOLBAR_CMD; a double tap toggles the zoom of the
 * page, and a drag pans a zoomed page. Nothing is animated: each move ends before the call that
 * made it returns. Taps and double taps are left to a child that takes the touch (an article),
 * drags are not.
 */
public class PageGallery extends Gallery {
	/** Sent to the handler when the pages start to move, and when they have settled. */
	public static final int MOVE_STARTED_CMD = 8734;
	public static final int MOVE_FINISHED_CMD = 8735;

	/**
	 * Told when the pages have settled after a drag, a fling, an edge tap or an animated
	 * setSelection.
	 */
	public interface IOnFinishedMovementCallback {
		void onFinishedMovement(PageGallery sender);
	}

	private Handler handler;
	private IOnFinishedMovementCallback onFinishedMovementCallback;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	private GestureDetector gestures;
	private int touchSlop;
	private boolean enableFling = false;
	private boolean supportVerticalScrolls = true;
	private boolean supportPageTurnOnEdgeTap = true;
	/** The position last reported to onItemSelectedListener. */
	private int notifiedPosition = INVALID_POSITION;

	// The touch in progress: where it went down, whether no child took it, whether the pages move
	// with it, whether it was left to the children as a vertical scroll, and where a fling goes.
	private float downX;
	private float downY;
	private int downPosition;
	private boolean ownTouch;
	private boolean scrolling;
	private boolean verticalScroll;
	private int flingPosition;

	public PageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The next page, shown while dragging, is as opaque as the selected one.
		setUnselectedAlpha(1.0f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestures = new GestureDetector(context, new GestureListener());
		// The auto page turner holds its taps down for a second.
		gestures.setIsLongpressEnabled(false);
		// The Gallery reports selections that settle outside a drag: after a layout or a data change.
		super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				if (!scrolling) {
					notifySelected();
				}
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				notifiedPosition = INVALID_POSITION;
				if (onItemSelectedListener != null) {
					onItemSelectedListener.onNothingSelected(null);
				}
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setEnableFling(boolean enableFling) {
		this.enableFling = enableFling;
	}

	/**
	 * With vertical scrolls supported, a drag that starts vertically is left to the children.
	 */
	public void setSupportVerticalScrolls(boolean supportVerticalScrolls) {
		this.supportVerticalScrolls = supportVerticalScrolls;
	}

	public void setSupportPageTurnOnEdgeTap(boolean supportPageTurnOnEdgeTap) {
		this.supportPageTurnOnEdgeTap = supportPageTurnOnEdgeTap;
	}

	/**
	 * Nothing to do: the Gallery adds the next page as soon as a drag shows any of it.
	 */
	public void setOffscreenPrefetchXDelta(int offscreenPrefetchXDelta) {
	}

	/**
	 * Nothing to do: the activity gives the gallery a new adapter for the new orientation.
	 */
	public void setOrientation(int orientation) {
	}

	public void setOnFinishedMovementCallback(IOnFinishedMovementCallback callback) {
		onFinishedMovementCallback = callback;
	}

	/**
	 * The listener hears each settled selection once, with a null parent.
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		notifiedPosition = INVALID_POSITION;
		super.setAdapter(adapter);
	}

	/**
	 * Selects at once and tells the item-selected listener before returning. With animate the
	 * selection counts as a movement: the finished-movement callback follows.
	 */
	@Override
	public void setSelection(int position, boolean animate) {
		super.setSelection(position, false);
		notifySelected();
		if (animate) {
			handler.sendEmptyMessage(MOVE_FINISHED_CMD);
			if (onFinishedMovementCallback != null) {
				onFinishedMovementCallback.onFinishedMovement(this);
			}
		}
	}

	/**
	 * Selects position with no transition.
	 */
	public void setFadeSelection(int position) {
		setSelection(position, false);
	}

	/**
	 * Whether the pages are moving with a drag.
	 */
	public boolean isScrolling() {
		return scrolling;
	}

	private void notifySelected() {
		int position = getSelectedItemPosition();
		if (position != INVALID_POSITION && position != notifiedPosition && onItemSelectedListener != null) {
			notifiedPosition = position;
			onItemSelectedListener.onItemSelected(null, getSelectedView(), position, getSelectedItemId());
		}
	}

	/**
	 * Every event reaches the gesture detector. The children get the events until the pages start
	 * to move, then a cancel.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = getSelectedItemPosition();
			ownTouch = scrolling = verticalScroll = false;
			flingPosition = INVALID_POSITION;
		}
		if (!scrolling) {
			super.dispatchTouchEvent(ev);
		}
		boolean wasScrolling = scrolling;
		if (action == MotionEvent.ACTION_UP && !scrolling
				&& Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
			// Moves this view did not see (a pinch, taken by the activity) make no tap.
			sendCancel(false);
		} else {
			gestures.onTouchEvent(ev);
		}
		if (scrolling && !wasScrolling) {
			sendCancel(true);
		}
		if (scrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			settle();
		}
		return true;
	}

	private void sendCancel(boolean toChildren) {
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		if (toChildren) {
			super.dispatchTouchEvent(cancel);
		} else {
			gestures.onTouchEvent(cancel);
		}
		cancel.recycle();
	}

	/**
	 * Reached when no child took the touch: its taps are this view's.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ownTouch = true;
		}
		return true;
	}

	/**
	 * Ends a drag: the page in the middle is centred, then the fling's page, if any, selected.
	 */
	private void settle() {
		scrolling = false;
		View selected = getSelectedView();
		if (selected != null) {
			int galleryCenter = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
			super.onScroll(null, null, selected.getLeft() + selected.getWidth() / 2 - galleryCenter, 0);
		}
		setSelection(flingPosition != INVALID_POSITION ? flingPosition : getSelectedItemPosition(), true);
	}

	private void turnPage(int position) {
		if (position >= 0 && position < getCount()) {
			handler.sendEmptyMessage(MOVE_STARTED_CMD);
			setSelection(position, true);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A zoomed page pans until it reaches an edge; then, or on a page at zoom 1, the pages
		 * move, and keep moving with the finger to the end of the drag.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (verticalScroll) {
				return false;
			}
			if (!scrolling) {
				View selected = getSelectedView();
				if (selected instanceof ImageViewTouch
						&& ((ImageViewTouch) selected).onScroll(e1, e2, distanceX, distanceY)) {
					return true;
				}
				if (supportVerticalScrolls && Math.abs(distanceY) > Math.abs(distanceX)) {
					verticalScroll = true;
					return false;
				}
				scrolling = true;
				handler.sendEmptyMessage(MOVE_STARTED_CMD);
			}
			PageGallery.super.onScroll(e1, e2, distanceX, 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (scrolling && enableFling && Math.abs(velocityX) > Math.abs(velocityY)) {
				flingPosition = Math.max(0, Math.min(getCount() - 1, downPosition + (velocityX < 0 ? 1 : -1)));
			}
			return true;
		}

		/**
		 * The left and right thirds turn the page (where edge taps are supported); the rest shows
		 * the toolbar.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!ownTouch) {
				return false;
			}
			if (supportPageTurnOnEdgeTap && e.getX() < getWidth() / 3) {
				turnPage(getSelectedItemPosition() - 1);
			} else if (supportPageTurnOnEdgeTap && e.getX() > getWidth() - getWidth() / 3) {
				turnPage(getSelectedItemPosition() + 1);
			} else {
				handler.sendEmptyMessage(DRPCommonActivity.SHOW_TOOLBAR_CMD);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View selected = getSelectedView();
			if (!ownTouch || !(selected instanceof ImageViewTouch)) {
				return false;
			}
			((ImageViewTouch) selected).toggleZoom(e.getX() - selected.getLeft(), e.getY() - selected.getTop());
			return true;
		}
	}
}
