/*
 * Reports a bitmap's width and height as they appear after its rotation, and the matrix that
 * applies that rotation with the result starting at the origin.
 */
package com.lannovo.alarm.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees, multiple of 90) it is shown with.
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Matrix turning the bitmap about its centre, moved so the result starts at (0, 0).
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			// Example with a 200x100 bitmap at 90: centring gives x -100..100, y -50..50. Rotation
			// gives x -50..50, y -100..100. Moving by half the rotated size (50, 100) gives x
			// 0..100, y 0..200.
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}

	private boolean isOrientationChanged() {
		// Odd quarter turns swap the sides: 270/90 = 3 is odd, 180/90 = 2 is even.
		return (mRotation / 90) % 2 != 0;
	}

	public int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}
}
