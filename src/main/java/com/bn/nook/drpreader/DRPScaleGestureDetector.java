/*
 * Adapts Android's ScaleGestureDetector to the reader's IScaleGestureDetector. Touch events go to
 * the platform detector, and each scale step goes to the listener set by setListener. An
 * IScaleGestureListener2 also receives the focus point, while other listeners get only the factor.
 */
package com.bn.nook.drpreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.bn.nook.drpcommon.controllers.IScaleGestureDetector;
import com.bn.nook.drpcommon.controllers.IScaleGestureListener;
import com.bn.nook.drpcommon.controllers.IScaleGestureListener2;

public class DRPScaleGestureDetector implements IScaleGestureDetector {
	private ScaleGestureDetector detector = null;
	private IScaleGestureListener listener =null;
	
	public DRPScaleGestureDetector (Context context) {
		detector = new ScaleGestureDetector (context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				boolean ret = false;
				if (listener != null) {
					if (listener instanceof IScaleGestureListener2) {
						((IScaleGestureListener2)listener).onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					} else
						listener.onScale(detector.getScaleFactor());
					// Returning true only when a listener exists marks the step handled; with
					// false the detector keeps accumulating scale until a step is handled.
					ret = true;
				}
				return ret;
			}
		});
	}

	@Override
	public void setListener(IScaleGestureListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		return detector.onTouchEvent(event);
	}

}
