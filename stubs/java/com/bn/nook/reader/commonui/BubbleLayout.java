/*
 * Part of the stand-in for the platform reader library's control bar panels: a small working
 * replacement written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical panel over the footer that points down at the footer button it belongs to: a small
 * triangle on its bottom edge, setBubbleTipDownLeftMargin pixels from its left.
 */
class BubbleLayout extends LinearLayout {
	private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path tip = new Path();
	private final int tipSize;
	private int tipLeft;

	BubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tipSize = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(tipSize, tipSize, tipSize, 2 * tipSize);
		tipPaint.setColor(0xff666666);
	}

	public void setBubbleTipDownLeftMargin(int margin) {
		tipLeft = margin;
		invalidate();
	}

	/**
	 * A background that marks a choice: grey in the given state (checked or selected), clear
	 * otherwise.
	 */
	static StateListDrawable markedBackground(int state) {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {state}, new ColorDrawable(0xffbbbbbb));
		return background;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		tip.rewind();
		tip.moveTo(tipLeft, getHeight() - tipSize);
		tip.lineTo(tipLeft + 2 * tipSize, getHeight() - tipSize);
		tip.lineTo(tipLeft + tipSize, getHeight());
		tip.close();
		canvas.drawPath(tip, tipPaint);
	}
}
