/*
 * A pannable, zoomable image view that shows one page bitmap between scale 1 and mMaxZoom and
 * swaps between a low-res and a hi-res version of it. Reaching the maximum zoom without the hi-res
 * image starts an ImgFetcher task, and its result comes back through a Handler. The result
 * replaces the low-res entry in a shared position-keyed bitmap cache, then is either shown at once
 * or held until the zoom animation ends. The fullSize flag records which version is shown,
 * toggledBitmap holds the other one, and a zoom animation listener exchanges them. setBitmapCache
 * must be called before any fetch result arrives, since the handler synchronizes on that map.
 */
package com.bn.nook.drpcommon.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.BitmapHolder;
import com.bn.nook.drpcommon.tasks.ImgFetcher;

import java.util.HashMap;

public class ImageViewTouch extends ImageViewTouchBase implements GestureDetector.OnGestureListener {

	private static final String TAG = "AF/DRP/ImageViewTouch";
	/**
	 * The unzoomed scale; while currentZoom equals it, drags are left to the parent view.
	 */
	private static final float MIN_SCALE = 1.0f;
	/**
	 * The zoom this class last requested; it is set before each zoomTo call, not read back from
	 * the matrix.
	 */
	private float currentZoom = MIN_SCALE;
	private static final boolean sUseBounce = false;
	/**
	 * Key into bitmapCache and index handed to ImgFetcher; stays -1 until setPosition is called.
	 */
	private int position = -1;
	/**
	 * Value onScroll returns when a vertical drag hits the image edge, so the view either consumes
	 * the gesture or lets it pass on.
	 */
	private boolean alwaysHandleVerticalScroll;
	/**
	 * At the end of an animated zoom, shows the held bitmap, keeps the one just displayed as the
	 * new alternate and flips fullSize. When nothing is held, only a log line is written.
	 */
	private ZoomAnimationListener zoomAnimationListener = new ZoomAnimationListener() {

		@Override
		public void onEndAnimation() {
			if (toggledBitmap != null) {
				// Captured before setImageBitmapResetBase replaces the displayed bitmap, so it can
				// become the new alternate.
				Bitmap oldBitmap = getBitmapDisplayed();
				fullSize = !fullSize;
				Log.d(TAG, "onEndAnimation() toggle to image : " + toggledBitmap + " at position:" + position + " fullSize :" + fullSize);
				setImageBitmapResetBase(toggledBitmap, false);
				toggledBitmap = oldBitmap;
			} else {
				Log.d(TAG, "onEndAnimation() toggledBitmap:" + toggledBitmap);
			}

		}
	};
	/**
	 * Passed unchanged to ImgFetcher together with path2 when a hi-res fetch starts.
	 */
	private String path1;
	private String path2;
	private DRPCommonActivity context;
	/**
	 * Shared map from position to bitmap; a hi-res result replaces an entry only while it still
	 * holds the displayed low-res bitmap.
	 */
	private HashMap<Integer, Bitmap> bitmapCache = null;
	/**
	 * Holds the resolution not on screen, or null when that version has not been fetched.
	 */
	private Bitmap toggledBitmap = null;
	private boolean fullSizeJustLoaded = false;
	/** True from the start of a hi-res fetch until its result arrives. */
	private boolean fullSizeLoading = false;

	public ImageViewTouch(DRPCommonActivity context) {
		super(context);
		this.context = context;
	}

	public ImageViewTouch(DRPCommonActivity context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Any Throwable from drawing is logged with the page position instead of propagating.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		}
		catch (Throwable t) {
			Log.e(TAG, "Drawing error at pos " + position, t);
		}
	}

	public void initialize() {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the bitmap corners through the view matrix and refuses a pan that would pass an edge
	 * already reached. For example, with bottomRight x at 480 in a 480-wide view, deltaX -10
	 * returns false. Horizontal limits use 0 and the width, while vertical limits use getTop and
	 * getBottom.
	 */
	public boolean onScroll(int deltaX, int deltaY) {
		Matrix m = getImageViewMatrix();
		float[] topLeft = new float[] { 0, 0 };
		float[] bottomRight = new float[] { mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight() };
		translatePoint(m, topLeft);
		translatePoint(m, bottomRight);

		int width = getWidth();

		if ((deltaX < 0) && (bottomRight[0] <= width)) {
			return false;
		}
		else if ((deltaX > 0) && (topLeft[0] >= 0)) {
			return false;
		}
		else if ((deltaY > 0) && (topLeft[1] >= getTop())) {
			return false;
		}
		else if ((deltaY < 0) && (bottomRight[1] <= getBottom())) { return false; }

		panBy(deltaX, deltaY);
		center(true, true, false);
		return true;
	}

	/**
	 * GestureDetector distances are the previous position minus the current one, so a finger
	 * moving left gives a positive distanceX. That is why the pan uses the negated values.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// At MIN_SCALE the gesture is refused so a parent view can take it, for example to change
		// page.
		if (currentZoom == MIN_SCALE) {
			return false;
		}

		if (mBitmapDisplayed.getBitmap() == null) {
			return false;
		}

		Matrix m = getTransformMatrix();

		float[] topLeft = new float[] { 0, 0 };
		float[] bottomRight = new float[] { mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight() };
		translatePoint(m, topLeft);
		translatePoint(m, bottomRight);

		int width = getWidth();

		if ((distanceY < 0) && (topLeft[1] >= getTop())) {
			Log.d("ImageViewTouch", "onScroll()  scrolling up, no more to scroll " + topLeft[1] + ":" + getTop() + " " + this);
			return alwaysHandleVerticalScroll;
		}
		else if ((distanceY > 0) && (bottomRight[1] <= getBottom())) {
			Log.d("ImageViewTouch", "onScroll()  scrolling down, no more to scroll " + bottomRight[1] + ":" + getBottom() + " " + this);
			return alwaysHandleVerticalScroll;
		}
		else if ((distanceY < touchSlop) && (distanceX > 0) && (bottomRight[0] <= width)) {
			Log.d("ImageViewTouch", "onScroll()  scrolling right, no more to scroll " + bottomRight[0] + ":" + width + " " + this);
			return false;
		}
		else if ((distanceY < touchSlop) && (distanceX < 0) && (topLeft[0] >= 0)) {
			Log.d("ImageViewTouch", "onScroll()  scrolling left, no more to scroll " + topLeft[0] + " " + this);
			return false;
		}

		panBy(-distanceX, -distanceY);
		center(true, true, false);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * bounceOK is ignored; each translation is followed by re-centering.
	 */
	protected void postTranslate(float dx, float dy, boolean bounceOK) {
		super.postTranslate(dx, dy);
		center(true, false, false);

	}

	public float getCurrentZoom() {
		return currentZoom;
	}

	
	/**
	 * Clamps to [MIN_SCALE, mMaxZoom]. Returns false when the request was clamped, true otherwise.
	 * Without animation, the view zooms to the limit and the bitmap is swapped at once: low-res at
	 * the minimum, hi-res or a fetch at the maximum.
	 */
	public boolean setCurrentZoom(float currentZoom, float centerX, float centerY, boolean animating) {
		// Example: a request of 0.8 while at 2 sets 1, zooms there and still returns false. A
		// request of 0.8 while already at 1 returns false without zooming.
		if (currentZoom < MIN_SCALE) {
			if (this.currentZoom == MIN_SCALE) { return false; }

			this.currentZoom = MIN_SCALE;
			// Animated zooms leave the bitmap swap to zoomAnimationListener.
			if (animating) {
				setZoomAnimationListener(zoomAnimationListener);
				zoomTo(this.currentZoom, centerX, centerY, animating);
			}
			else {
				zoomTo(this.currentZoom, centerX, centerY, false);
				// Swaps back to low-res only when hi-res is shown and the low-res copy is held.
				if (fullSize && toggledBitmap != null) {
					Bitmap oldBitmap = getBitmapDisplayed();
					fullSize = !fullSize;
					Log.d(TAG, "setCurrentZoom() toggle to image (low res): " + toggledBitmap + " fullSize :" + fullSize);
					setImageBitmapResetBase(toggledBitmap, false);
					toggledBitmap = oldBitmap;
				}
			}

			return false;
		}
		else if (currentZoom > mMaxZoom) {
			if (this.currentZoom == mMaxZoom) { return false; }

			this.currentZoom = mMaxZoom;
			
			if (animating) {

				setZoomAnimationListener(zoomAnimationListener);
				zoomTo(this.currentZoom, centerX, centerY, animating);
			}
			else {
				zoomTo(this.currentZoom, centerX, centerY, false);
				// When low-res is shown, uses a held hi-res copy if there is one, otherwise starts
				// a fetch.
				if (!fullSize) {
					if (toggledBitmap != null) {
						Bitmap oldBitmap = getBitmapDisplayed();
						fullSize = !fullSize;
						Log.d(TAG, "setCurrentZoom() toggle to image (hi res) : " + toggledBitmap + " fullSize :" + fullSize);
						setImageBitmapResetBase(toggledBitmap, false);
						toggledBitmap = oldBitmap;
					} else {
						Log.d(TAG, "setCurrentZoom() loadFullSizeImage call");
						loadFullSizeImage();
					}
				}
			}

			return false;
		}
		// An in-range request equal to the current zoom skips zoomTo but still returns true.
		if (this.currentZoom != currentZoom) {
			this.currentZoom = currentZoom;
			zoomTo(currentZoom, centerX, centerY, animating);
		}

		return true;
	}

	@Override
	public boolean setFrame(int left, int top, int right, int bottom) {
		return super.setFrame(left, top, right, bottom);
	}

	/**
	 * Any zoom below the maximum, such as 1.5, jumps to the maximum; otherwise it returns to 1.
	 * finishZooming then starts a fetch, which does nothing if hi-res is shown, already held or
	 * loading.
	 */
	@Override
	public void toggleZoom(float centerX, float centerY) {

		setZoomAnimationListener(zoomAnimationListener);
		if (currentZoom < mMaxZoom) {
			currentZoom = mMaxZoom;
			Log.d(TAG, "toggleZoom in currentZoom: " + currentZoom);
			zoomTo(currentZoom, centerX, centerY, true);
		}
		else {
			currentZoom = MIN_SCALE;
			zoomTo(currentZoom, centerX, centerY, true);
		}

		finishZooming();

	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setAlwaysHandleVerticalScroll(boolean alwaysHandle) {
		alwaysHandleVerticalScroll = alwaysHandle;
	}
	
	

	/**
	 * Records the fetch paths and whether the bitmap given is hi-res; toggledBitmap is left as it
	 * is.
	 */
	public void setTouchImageBitmap(Bitmap bitmap, boolean fullSize, String path1, String path2) {
		super.setTouchImageBitmap(bitmap);
		this.path1 = path1;
		this.path2 = path2;
		this.fullSize = fullSize;
	}

	public void finishZooming() {
		loadFullSizeImage();
	}

	public void loadFullSizeImage() {
		// Fetches only when neither the hi-res image is shown nor an alternate is held nor a fetch
		// is under way, so repeated zooms start no duplicate fetch.
		if (!fullSize && toggledBitmap == null && !fullSizeLoading) {
			fullSizeLoading = true;
			ImgFetcher imgFetchTask = new ImgFetcher(path1, path2, position);
			// A Handler built without a Looper binds to the calling thread's Looper, so the result
			// is handled on the thread that started the fetch.
			imgFetchTask.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Cleared before the result is checked, so a fetch that returns no bitmap
					// allows a later retry.
					fullSizeLoading = false;
					BitmapHolder bh = (BitmapHolder) msg.obj;

					if (bh.getBmp() != null) {
						Bitmap lowResBitmap = mBitmapDisplayed.getBitmap(); // must store the low res bitmap. It is
																			// either
																			// returned into the bitmap cache, or in
																			// case the zooming is still running its
																			// set as alternative Bitmap to display.
						Bitmap hiResBitmap = bh.getBmp();
						
						synchronized (bitmapCache) { // Updating the shared bitmapcache has to be synchronized
							// Compared by identity; if the cache now holds another bitmap for this
							// position, the cache is left unchanged.
							if (lowResBitmap == bitmapCache.get( position )) {
								bitmapCache.remove( position ); // remove low res bitmap from cache
								bitmapCache.put( position, hiResBitmap );
							}
						}
						Log.d(TAG, "loadFullSizeImage() loaded hires image : " + hiResBitmap +
								" at position:" + position );

						// While the zoom animation runs, the hi-res copy is held so the listener
						// can swap it in when the animation ends.
						if (mIsZooming) { // In case, the zooming is still running, use the hires bitmap as alternative image to display during zooming-out.							
							toggledBitmap = hiResBitmap;
							Log.d(TAG, "loadFullSizeImage() zooming still run, fullSize:" + fullSize);
						} else { // immediately replace the display bitmap and set the fullSize flag to true.
							// Low-res is kept as the alternate so zooming back to 1 can restore
							// it.
							toggledBitmap = lowResBitmap;
							setImageBitmapResetBase( hiResBitmap, false );
							fullSize = true;
							Log.d(TAG, "loadFullSizeImage() zooming finished, fullSize:" + fullSize);
						}							
					}					
				}
			});
			// Hands the fetch task to the activity.
			context.addAppTask(imgFetchTask);
		}
	}
	
	/**
	 * Recycles and drops the held alternate. Afterwards, zooming out while hi-res is shown no
	 * longer swaps back, and reaching the maximum with low-res shown fetches again.
	 */
	public void clearToggledBitmap() {
		if (toggledBitmap != null) {
			toggledBitmap.recycle();
			Log.d(TAG, "onEndAnimation()  toggledBitmap cleared");
			toggledBitmap = null;
		}
	}

	public void setBitmapCache( HashMap<Integer, Bitmap> bitmapCache) {
		this.bitmapCache = bitmapCache;
	}
	
	public Bitmap getBitmapDisplayed() {
		return mBitmapDisplayed.getBitmap();
	}

	
}
