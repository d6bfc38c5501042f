/*
 * Abstract view that passes touches to the platform GestureDetector, which forwards only long
 * presses to an external listener, and to an IScaleGestureDetector from the activity, whose scale
 * events zoom the ImageViewTouch returned by getScalableObject. It sets isInMultiTouch when an
 * event has more than one pointer and clears both flags on up, cancel, outside, or when the scale
 * detector declines an event during multi-touch. Scale factors collect in pendingScale until the
 * new zoom differs from the current one by at least 0.01; the zoom is then applied about the pinch
 * point and the view redrawn. During multi-touch every event is consumed; otherwise View's default
 * handling decides.
 */
package com.bn.nook.drpcommon.controllers;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.views.ImageViewTouch;

public abstract class ImageViewTouchEventsController extends View implements GestureDetector.OnGestureListener
{
	private static final String TAG = "AF/DRPCommon/ImageViewTouchEventsController";
	// Minimum zoom change applied for Pinch-Zoom
	private static float PREVIEW_SCALE_INCREMENT = 0.01f;
	
	// Scale factors too small to apply yet, multiplied together until they are.
	private float pendingScale = 1f;
	boolean isInMultiTouch = false;
	/**
	 * Set by moves outside multi-touch and cleared together with isInMultiTouch.
	 */
	boolean isMoving       = false;
	
	GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener externalListener;
	private IScaleGestureDetector scaleGestureDetector;
	
	public ImageViewTouchEventsController(DRPCommonActivity ctx) {
		super(ctx);
		
		// This view is its own gesture listener; of its callbacks only onLongPress does anything.
		gestureDetector = new GestureDetector(this);
		
		// The activity chooses the detector implementation; its scale events go to the inner
		// listener below.
		scaleGestureDetector = ctx.createScaleGestureDetector();
		scaleGestureDetector.setListener(new ScaleGestureListener());
	}
	
	private class ScaleGestureListener implements IScaleGestureListener2 {
		
		private static final String TAG = "AF/DRPCommon/ImageViewTouchEventsController/ScaleGestureListener";
		
		public void onScale(float scaleFactor, float x, float y) {
			Log.e(TAG, "onScale2: " + scaleFactor + ", x=" + x + ", y=" + y);
            
            ImageViewTouch scalableObject = getScalableObject();
            if(scalableObject != null)
            {
                pendingScale *= scaleFactor;
                // Computed from the current zoom each time, with pendingScale holding the product
                // of factors since the last applied step.
                float zoom = pendingScale * scalableObject.getCurrentZoom();
                if (Math.abs(zoom - scalableObject.getCurrentZoom()) >= PREVIEW_SCALE_INCREMENT)
                {
                    scalableObject.setCurrentZoom(zoom, x, y, false);
                    // Reset so later factors are measured against the zoom just applied.
                    pendingScale = 1f;
                    invalidate();
                }
            }
		}
		
		@Override
        public void onScale(float scaleFactor) {
            Log.e(TAG, "onScale: " + scaleFactor);
            
            ImageViewTouch scalableObject = getScalableObject();
            if(scalableObject != null)
            {
            	onScale(scaleFactor,scalableObject.getWidth() / 2,scalableObject.getHeight() / 2);
            }
		}
		
		
	}

	public void setExternalListener(GestureDetector.OnGestureListener externalListener) {
		this.externalListener = externalListener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		
		if (ev.getAction() == MotionEvent.ACTION_MOVE && !isInMultiTouch) {
			// if you haven't pinched then you are moving.
			isMoving = true;
		}

		if (ev.getPointerCount() > 1) {
			isInMultiTouch = true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// A new finger starts a fresh accumulation, so leftover factors from an earlier pinch
			// are dropped.
			pendingScale = 1f;
		}
		Log.d(TAG, "onTouchEvent: action = " + ev.getAction() + ", isMoving = " + isMoving + ", isInMultiTouch = " + isInMultiTouch);
		boolean isInScale = false;
		// The scale detector sees the first down and every event during multi-touch; single-finger
		// moves never reach it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN || isInMultiTouch) {
			isInScale = scaleGestureDetector.onTouchEvent(ev);
		}
		
		if ((ev.getAction() == MotionEvent.ACTION_UP 
				|| ev.getAction() == MotionEvent.ACTION_POINTER_UP) && isInMultiTouch) {
			getScalableObject();
		}
		
		int action = ev.getAction();
		// The flags reset when the gesture ends, or when the scale detector declines an event
		// during multi-touch.
		if ((!isInScale && isInMultiTouch) || action == MotionEvent.ACTION_CANCEL 
				|| action == MotionEvent.ACTION_OUTSIDE  ||  action == MotionEvent.ACTION_UP)
		{
			isInMultiTouch = false;
			isMoving  = false;
		}

		// Every event also reaches the gesture detector so that long presses are still recognised.
		gestureDetector.onTouchEvent(ev);

		// Returning true during multi-touch keeps the rest of the pinch coming to this view.
		return isInMultiTouch == true ? true : super.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (this.externalListener != null) {
			externalListener.onLongPress(e);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Subclasses supply the image to zoom; returning null makes scale events do nothing.
	 */
	public abstract ImageViewTouch getScalableObject();
}
