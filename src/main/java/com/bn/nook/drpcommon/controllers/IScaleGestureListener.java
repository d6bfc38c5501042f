/*
 * Receives an incremental scale factor, the ratio of the current pinch length to the previous one.
 */
package com.bn.nook.drpcommon.controllers;

public interface IScaleGestureListener {
	public void onScale(float scaleFactor);
}
