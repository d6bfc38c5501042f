package com.bn.nook.drpcommon.controllers;

import android.view.MotionEvent;

/**
 * Pinch detection behind an interface. The controller gets an instance from the activity and feeds
 * it touch events.
 */
public interface IScaleGestureDetector {
	/**
	 * Accepts MotionEvents and dispatches events to a IScaleGestureListener when appropriate.
	 * 
	 * If the View should not receive scale gesture (calling onScale()), the View can simply return false;
	 * otherwise the View can return true if it wants to receive multi-fingers scale gesture.
	 * 
	 * @return boolean true if the event was consumed, false if the event should continue to propagate
	 * */
	public boolean onTouchEvent(MotionEvent event);
	
	/**
	 * Sets the listener that receives scale events.
	 */
	public void setListener(IScaleGestureListener listener);
 
}
