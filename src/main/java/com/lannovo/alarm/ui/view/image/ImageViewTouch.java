/*
 * Shows a bitmap through a matrix made of two parts. The base matrix rotates the bitmap and fits
 * it centred in the view. The supplementary matrix holds the user's zoom and pan. Touches go to
 * the scale detector, and to the tap and drag detector only while no pinch is in progress. Every
 * change to the supplementary matrix is followed by center() and by setting
 * base-then-supplementary as the image matrix.
 */
package com.lannovo.alarm.ui.view.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lannovo.alarm.util.RotateBitmap;

/**
 * 可缩放的ImageView：双指缩放、拖动、双击放大/还原，单击回调OnImageTapListener。
 * The bitmap is first fitted into the view (base matrix); gestures change the supplementary matrix.
 */
public class ImageViewTouch extends ImageView {

	public interface OnImageTapListener {
		void onTap(android.view.View view, float x, float y);
	}

	/**
	 * Upper bound of the supplementary scale. Pinching clamps it between 1 (the fitted size) and
	 * this.
	 */
	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch matrix reused by getImageViewMatrix, so the matrix it returns is overwritten on the
	 * next call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private RotateBitmap mBitmap;
	private OnImageTapListener mOnImageTapListener;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: at scale 2.5 a pinch factor of 1.4 gives 3.5, clamped to 3. A factor of
				// 0.3 gives 0.75, clamped to 1, so the image never gets smaller than its fitted
				// size.
				float scale = Math.max(1f, Math.min(MAX_ZOOM, getScale() * detector.getScaleFactor()));
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnImageTapListener != null) {
					mOnImageTapListener.onTap(ImageViewTouch.this, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles: any zoom above 1 goes back to the fitted size, otherwise it zooms to 2
				// about the tapped point.
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning happens only when zoomed in. distanceX/Y are the previous position minus
				// the current one, hence the negation to follow the finger.
				if (getScale() > 1f) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					center();
					setImageMatrix(getImageViewMatrix());
				}
				return true;
			}
		});
	}

	public void setOnImageTapListener(OnImageTapListener listener) {
		mOnImageTapListener = listener;
	}

	/**
	 * Shows the bitmap fitted into the view; resetSupp true also drops the user's zoom.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		setImageBitmap(bitmap == null ? null : bitmap.getBitmap());
		// Before the first layout the size is 0; onLayout fits the bitmap then.
		resetBase(resetSupp);
	}

	private void resetBase(boolean resetSupp) {
		mBaseMatrix.reset();
		if (mBitmap != null && mBitmap.getBitmap() != null && getWidth() > 0) {
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			// Uses the rotated size. Example: 1000x500 in a 500x800 view gives min(0.5, 1.6) =
			// 0.5, shown 500x250 and moved down by (800-250)/2 = 275.
			float scale = Math.min(viewWidth / mBitmap.getWidth(), viewHeight / mBitmap.getHeight());
			// The post calls apply in order: rotate (already shifted back to the origin), then
			// scale, then centre.
			mBaseMatrix.postConcat(mBitmap.getRotateMatrix());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - mBitmap.getWidth() * scale) / 2f,
					(viewHeight - mBitmap.getHeight() * scale) / 2f);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Reads only the supplementary x scale, so 1 means the fitted size whatever the base scale is.
	 * This works because only uniform scales and translations are ever posted to it.
	 */
	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// Turns the absolute target into a factor: going from 2 to 1 posts 0.5 about the focus
		// point.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Keeps the image on screen: centred where it is smaller than the view, edges at the view's
	 * edges otherwise.
	 */
	private void center() {
		if (mBitmap == null || mBitmap.getBitmap() == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmap.getBitmap().getWidth(), mBitmap.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = 0;
		float dy = 0;
		int width = getWidth();
		int height = getHeight();
		// One-axis example with a 480-wide view: an image 600 wide with left at 20 gets dx = -20.
		// With left at -200, right is 400, so dx = 80 brings the right edge to the view's edge.
		if (rect.width() < width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}
		if (rect.height() < height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}
		mSuppMatrix.postTranslate(dx, dy);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a size change refits, and it drops the zoom too, since old offsets were relative to
		// the old fit.
		if (changed) {
			resetBase(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}
}
