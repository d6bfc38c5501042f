/*
 * Receives the scale factor together with the point the pinch started from.
 */
package com.bn.nook.drpcommon.controllers;

public interface IScaleGestureListener2 extends IScaleGestureListener {
	public void onScale(float scaleFactor,float xstart,float ystart);
}
