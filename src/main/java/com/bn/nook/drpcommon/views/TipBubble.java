package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bn.nook.drpcommon.R;

/**
 * A tip shown once over the reader (layout tip_bubble_first_time) until hide() is called.
 */
public class TipBubble extends FrameLayout {
    private android.widget.TextView bubble;
    private View pointerLeft;
    private View pointerRight;

    public TipBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.tip_bubble_first_time, this);
        bubble = (android.widget.TextView) findViewById(R.id.bubble);
        pointerLeft = findViewById(R.id.pointer_left);
        pointerRight = findViewById(R.id.pointer_right);
    }

    /**
     * Shows the string textId in a bubble of width x height px whose top left corner is at x, y of
     * the parent FrameLayout. The pointer is drawn at the left or the right end, moved right by
     * pointerOffset px. A non-null animation is started on the bubble.
     */
    public void showTipBubbleWithText(int textId, int x, int y, int width, int height,
            int pointerOffset, Animation animation, boolean pointerOnLeft) {
        bubble.setText(textId);
        View pointer = pointerOnLeft ? pointerLeft : pointerRight;
        pointer.setVisibility(VISIBLE);
        pointer.setPadding(pointerOffset, 0, 0, 0);
        (pointerOnLeft ? pointerRight : pointerLeft).setVisibility(GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
        setVisibility(VISIBLE);
        if (animation != null) {
            startAnimation(animation);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }
}
