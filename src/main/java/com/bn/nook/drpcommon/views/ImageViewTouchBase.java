package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that draws its bitmap through two matrices: the base matrix fits the bitmap to the
 * view, centred, and the supplementary matrix holds the zoom and the pan on top of it. A zoom of 1
 * is the fitted bitmap.
 */
public abstract class ImageViewTouchBase extends ImageView {

	/**
	 * Told when an animated zoom has ended.
	 */
	public interface ZoomAnimationListener {
		void onEndAnimation();
	}

	/**
	 * The bitmap shown; its size is 0 x 0 while there is none.
	 */
	protected static class DisplayedBitmap {
		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getWidth() {
			return bitmap != null ? bitmap.getWidth() : 0;
		}

		public int getHeight() {
			return bitmap != null ? bitmap.getHeight() : 0;
		}
	}

	// An animated zoom takes ZOOM_STEPS steps, ZOOM_STEP_MS apart.
	private static final int ZOOM_STEPS = 10;
	private static final int ZOOM_STEP_MS = 20;

	protected final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	protected float mMaxZoom = 3.0f;
	/** True while an animated zoom runs. */
	protected boolean mIsZooming = false;
	/** Whether the bitmap shown is the full-size image. */
	protected boolean fullSize = false;
	protected int touchSlop;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private ZoomAnimationListener zoomAnimationListener;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Zooms between the fitted bitmap and mMaxZoom, around the given view point.
	 */
	public abstract void toggleZoom(float centerX, float centerY);

	/**
	 * A new frame fits the bitmap to the new size; the zoom and pan are kept.
	 */
	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = super.setFrame(left, top, right, bottom);
		if (changed) {
			setBaseMatrix();
		}
		return changed;
	}

	/**
	 * Shows a new page image with no zoom or pan.
	 */
	public void setTouchImageBitmap(Bitmap bitmap) {
		setImageBitmapResetBase(bitmap, true);
	}

	/**
	 * Shows bitmap fitted to the view. Without resetSupp the zoom and pan carry over, so a bitmap
	 * of another resolution replaces the one shown at the same place on screen.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed.bitmap = bitmap;
		setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setBaseMatrix();
	}

	private void setBaseMatrix() {
		Bitmap bitmap = mBitmapDisplayed.bitmap;
		if (bitmap == null) {
			return;
		}
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		mBaseMatrix.reset();
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
				(getHeight() - bitmap.getHeight() * scale) / 2);
		setImageMatrix(getImageViewMatrix());
	}

	public void setZoomAnimationListener(ZoomAnimationListener listener) {
		zoomAnimationListener = listener;
	}

	/**
	 * The matrix from bitmap to view coordinates as computed: base, then zoom and pan.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * The matrix the view currently draws the bitmap with.
	 */
	protected Matrix getTransformMatrix() {
		return getImageMatrix();
	}

	/**
	 * Maps the point xy (x, y) through m, in place.
	 */
	protected void translatePoint(Matrix m, float[] xy) {
		m.mapPoints(xy);
	}

	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms to scale around the view point (centerX, centerY). Animated, mIsZooming is set until
	 * the last step, after which the ZoomAnimationListener is told.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, boolean animate) {
		if (!animate) {
			float delta = scale / getScale();
			mSuppMatrix.postScale(delta, delta, centerX, centerY);
			center(true, true, false);
			return;
		}
		final float startScale = getScale();
		mIsZooming = true;
		postDelayed(new Runnable() {
			private int step = 1;

			public void run() {
				zoomTo(startScale + (scale - startScale) * step / ZOOM_STEPS, centerX, centerY, false);
				if (step++ < ZOOM_STEPS) {
					postDelayed(this, ZOOM_STEP_MS);
				} else {
					mIsZooming = false;
					if (zoomAnimationListener != null) {
						zoomAnimationListener.onEndAnimation();
					}
				}
			}
		}, ZOOM_STEP_MS);
	}

	/**
	 * Moves the bitmap back into the view along the given axes: centred where it is smaller than
	 * the view, with no gap at the edges where it is larger. The move is never animated; callers
	 * pass animate false.
	 */
	protected void center(boolean horizontal, boolean vertical, boolean animate) {
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
		getImageViewMatrix().mapRect(rect);
		postTranslate(horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0,
				vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0);
		setImageMatrix(getImageViewMatrix());
	}

	private static float centerDelta(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}
}
