/*
 * Draws its text through a horizontal gradient shader (base text color, reflection color, base
 * color) one view-width wide, placed wholly left of the view at -w..0. Shimmer moves mGradientX
 * from 0 to 1, and onDraw shifts the gradient by mGradientX * 2 * width. The band's middle is at
 * -w/2 when the value is 0, at w/2 when it is 0.5 and at 3w/2 when it is 1, so the band enters on
 * the left and leaves on the right. CLAMP keeps the base color outside the band.
 */
package cn.dorlelia.slide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannovo.alarm.R;

/**
 * TextView with a light band (reflectionColor) that Shimmer sweeps across the text.
 */
public class ShimmerTextView extends TextView {

	private int mReflectionColor;
	private float mGradientX;
	private boolean mShimmering;
	private LinearGradient mGradient;
	private final Matrix mGradientMatrix = new Matrix();

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerView);
		mReflectionColor = a.getColor(R.styleable.ShimmerView_reflectionColor, 0xFFFFFFFF);
		a.recycle();
	}

	void setShimmering(boolean shimmering) {
		mShimmering = shimmering;
		invalidate();
	}

	/**
	 * Position of the band, 0 (left edge) to 1 (right edge).
	 */
	void setGradientX(float gradientX) {
		mGradientX = gradientX;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int base = getCurrentTextColor();
		mGradient = new LinearGradient(-w, 0, 0, 0, new int[] { base, mReflectionColor, base },
				new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// mGradient stays null until the first size change, so draws before layout are plain.
		if (mShimmering && mGradient != null) {
			mGradientMatrix.setTranslate(mGradientX * getWidth() * 2, 0);
			mGradient.setLocalMatrix(mGradientMatrix);
			getPaint().setShader(mGradient);
		} else {
			getPaint().setShader(null);
		}
		super.onDraw(canvas);
	}
}
