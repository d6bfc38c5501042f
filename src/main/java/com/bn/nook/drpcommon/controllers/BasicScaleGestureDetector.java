/*
 * Turns two-finger touches into scale events. When a second pointer goes down it records the
 * distance between pointers 0 and 1 and their midpoint, and starts zooming only if the distance
 * exceeds 10 pixels. Each move while zooming reports the ratio of the current distance to the
 * previous one and then makes the current one the reference, so the factors are incremental:
 * distances 100, 110, 121 report 1.1 and then 1.1. Lifting any pointer ends zooming. Listeners
 * implementing IScaleGestureListener2 also get the midpoint taken at the start of the pinch.
 */
package com.bn.nook.drpcommon.controllers;

import android.util.FloatMath;
import android.view.MotionEvent;

public class BasicScaleGestureDetector implements IScaleGestureDetector {
	
	private static final String TAG = "AF/DRPCommon/BasicScaleGestureDetector";

    /**
     * Distances at or below this neither start a pinch nor produce a scale event.
     */
    private static final float MIN_PINCH_LEN = 10.0f;

    // Whether the basic scale gesture detector is in the state of zooming.
   	private boolean m_zooming = false;

    // Previous pinch length (distance between two fingers/pointers).
    private float m_prevPinchLen;

    private IScaleGestureListener m_listener;
    
    /**
     * Midpoint of the first two pointers at pinch start; moves do not update it, and lifting a
     * pointer sets it to -1.
     */
    private float x;
    private float y;
    
	@Override
	public void setListener(IScaleGestureListener listener) {
		m_listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Only pointers 0 and 1 are measured, even when a third finger is down.
            m_prevPinchLen = getPinchLen(event);
            if (m_prevPinchLen > MIN_PINCH_LEN) {
                x = (event.getX(0) + event.getX(1)) / 2;
               y = (event.getY(0) + event.getY(1)) / 2;
                m_zooming = true;
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            // Lifting one finger of three still ends zooming; a new pointer down is needed to
            // resume.
            m_zooming = false;
            x = -1;
            y = -1;
            break;

        case MotionEvent.ACTION_MOVE:
            
            if (m_listener != null && m_zooming) {
                float pinchLen = getPinchLen(event);

                // A move at or below 10 pixels is not reported, yet its length still becomes the
                // reference below.
                if (pinchLen > MIN_PINCH_LEN) {
                	if(m_listener instanceof IScaleGestureListener2)
                	{
                		((IScaleGestureListener2) m_listener).onScale(pinchLen / m_prevPinchLen,x,y);
                	}else{
                        m_listener.onScale(pinchLen / m_prevPinchLen);
                	}

                }

                m_prevPinchLen = pinchLen;
            }

            break;
		}
		
		// Every event counts as consumed, so callers that reset on a false result never see one
		// from this detector.
		return true;
	}

    /**
     * get the pinch length - the distance between two pointers
     * @return the pinch length 
     * <br/>return <b>0.0f</b> if there's less than 2 pointers
     */
    private static float getPinchLen(MotionEvent event) {
        float pinchLen = 0f;
        // With one pointer the length stays 0, which never passes MIN_PINCH_LEN.
        if (event.getPointerCount() > 1) {
            float xx = event.getX(0) - event.getX(1);
            float yy = event.getY(0) - event.getY(1);
            pinchLen = FloatMath.sqrt(xx * xx + yy * yy);
        }

        return pinchLen;
    }
}
