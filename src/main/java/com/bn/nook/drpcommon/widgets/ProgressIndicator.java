/*
 * Overlay strip that shows the reader's place in a paged book, either as a thin bar slid across
 * the view or as "N of M" text, with setImageSrc choosing which. setPagesCount and setOrientation
 * size the bar through reset, and setCurPage moves it through setPos. While the view is visible
 * and alwaysShow is off, each page change restarts a five-second timer. Its HIDE_ME message fades
 * the view out and then sets it GONE. alwaysShow also turns show and hide into no-ops.
 */
package com.bn.nook.drpcommon.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;

public class ProgressIndicator extends FrameLayout {
	/**
	 * Divides the page count in reset, so the bar covers more width when each view shows several
	 * pages; a new value is used only when reset next runs.
	 */
	private int pagesPerView = 1;
	private int pagesCount = 0;
	private int curPage = 0;
	
	/**
	 * Bar width in pixels; starts at 10 and is recomputed by reset with a floor of 30.
	 */
	private int size = 10;
	private boolean alwaysShow = false;
	private int iconSrcId = 0;
	
	/**
	 * Built in init, so it binds to the looper of the thread constructing the view, and the
	 * fade-out starts on that thread.
	 */
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_ME:				
				startAnimation(fadeOutAnimation);
				break;
			}
		}
	}
	
	private ImageView indicator;
	private TextView textIndicator;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	private static final int HIDE_ME = 12;

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	/**
	 * Returning true consumes every touch, so taps on the strip do not reach views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
	
	private UIHandler handler;
	private void init(AttributeSet attrs) {
		handler = new UIHandler();
		
		if (indicator != null) {
			indicator.setVisibility(View.VISIBLE);
		} else if (textIndicator != null) {
			textIndicator.setVisibility(View.VISIBLE);
		}
		
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		// When the fade-out ends the view becomes GONE, taking no layout space until show runs.
		fadeOutAnimation.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ProgressIndicator.this.setVisibility(View.GONE);
			}
		});
		
		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		fadeInAnimation.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ProgressIndicator.this.setVisibility(View.VISIBLE);
			}
		});
		
		requestLayout();
		
		if (alwaysShow) {
			setVisibility(View.VISIBLE);
		}
	}
	
	public void setPagesCount(int count) {
		pagesCount = count;
		reset();
	}
	
	/**
	 * Different size for portrait and landscape modes
	 */
	public void setOrientation(int orientation) {
		reset();
		setPos();
	}
	
	private void reset() {
		if (pagesCount > 1 && indicator != null) {
			// Example: width 650, 20 pages, one per view gives maxWidth 600 and size 600*2/20 =
			// 60; with 100 pages the 12 px result is raised to 30.
			int maxWidth = getWidth() - 50;
			size = maxWidth * 2 / (pagesCount / pagesPerView);
			if (size < 30) {
				size = 30;
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size,
					4);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			indicator.setLayoutParams(lp);
			requestLayout();
		}
	}
	
	public void setCurPage(int currentPage) {
		// The accepted range is 0 to pagesCount inclusive; other values are ignored without moving
		// the bar or touching the timer.
		if (currentPage < 0 || currentPage > pagesCount) {
			return;
		}
		curPage = currentPage;
		setPos();
		if (getVisibility() == View.VISIBLE && !alwaysShow) {
			// Removing the pending message first means only the latest page change starts the
			// five-second countdown.
			handler.removeMessages(HIDE_ME);
			handler.sendMessageDelayed(handler.obtainMessage(HIDE_ME), 5000);
		}
	}
		
	private void setPos() {
		if (indicator != null && pagesCount > 0) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size,
					4);
			// Pages are spread over the width left after the bar: width 650, size 60, page 10 of
			// 20 gives a margin of 590*10/20 = 295. In text mode page 0 of 20 shows "1 of 20".
			int width = getWidth() - size;
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.leftMargin = width * curPage / (pagesCount) ;
			indicator.setLayoutParams(lp);
			requestLayout();
		} else if (textIndicator != null) {
			textIndicator.setText((curPage+1) + " of " + pagesCount);
		}
	}
	
	public void hide() {
		if (!alwaysShow && getVisibility() == View.VISIBLE) {
			// Hiding is immediate, with no fade, unlike the timed fade-out.
			setVisibility(View.INVISIBLE);
			clearAnimation();
		}
	}
	
	public void show() {
		if (!alwaysShow && getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			startAnimation(fadeInAnimation);
		}
	}
	
	public void setAlwaysShow(boolean v){
		alwaysShow = v;
	}

	public void setPagesPerView(int pagesPerView) {
		// Takes effect at the next reset, from setPagesCount or setOrientation.
		this.pagesPerView = pagesPerView;
	}
	
	public void setImageSrc(int resId) {
		iconSrcId = resId;
		// A positive id builds a 4 px high bar with the resource as its background; zero or a
		// negative id gives a centred grey text label. Each call adds another child view.
		if (iconSrcId > 0) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 4);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.leftMargin = 0; 
			indicator = new ImageView(getContext());
			addView(indicator, lp);		
			indicator.setBackgroundResource(iconSrcId);
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			textIndicator = new TextView(getContext());
			textIndicator.setTextColor(0xff999999);
			addView(textIndicator, lp);
		}
	}
}
