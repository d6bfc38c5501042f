package com.bn.nook.drpcommon.utils;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only need onAnimationEnd.
 */
public abstract class BaseAnimationListener implements Animation.AnimationListener {

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
