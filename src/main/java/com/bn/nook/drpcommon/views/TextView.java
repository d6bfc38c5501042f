package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The panel shown in text mode. It holds the articles gallery and the article progress; the
 * activity shows and hides it.
 */
public class TextView extends FrameLayout {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
