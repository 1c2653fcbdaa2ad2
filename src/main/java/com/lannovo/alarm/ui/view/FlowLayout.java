/*
 * Places children one after another along a line and starts a new line when the next child would
 * cross the available length or asks for a new line. onMeasure does all the placing: it measures
 * each visible child, stores the child's offset in its LayoutParams and sizes the layout to the
 * longest line and the sum of the line thicknesses. onLayout only adds padding to those stored
 * offsets, so it relies on a measure pass having run first.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;

/**
 * 自动换行布局：子View依次排列，放不下时换到下一行（vertical时换到下一列）。
 * Spacing comes from horizontalSpacing/verticalSpacing, or per child from its LayoutParams.
 */
public class FlowLayout extends ViewGroup {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	private int mOrientation;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		mOrientation = a.getInteger(R.styleable.FlowLayout_orientation, HORIZONTAL);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = mOrientation == HORIZONTAL;
		int size = horizontal ? MeasureSpec.getSize(widthMeasureSpec) : MeasureSpec.getSize(heightMeasureSpec);
		int mode = horizontal ? MeasureSpec.getMode(widthMeasureSpec) : MeasureSpec.getMode(heightMeasureSpec);
		// An unspecified size never wraps, and the padding at both ends along the orientation is
		// taken off the limit.
		int limit = (mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : size)
				- (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());

		// "line" runs along the orientation, "thickness" across it.
		int linePos = 0;
		int lineStart = 0;
		int lineThickness = 0;
		int maxLine = 0;
		int spacingAfterLine = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int hSpacing = lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : mHorizontalSpacing;
			int vSpacing = lp.verticalSpacing >= 0 ? lp.verticalSpacing : mVerticalSpacing;
			int length = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
			int thickness = horizontal ? child.getMeasuredHeight() : child.getMeasuredWidth();
			int spacingAlong = horizontal ? hSpacing : vSpacing;
			int spacingAcross = horizontal ? vSpacing : hSpacing;

			// Example, horizontal, limit 300, widths 100 and spacing 10: children go at 0, 110 and
			// 220, and a fourth would end at 430 so it moves to the next line. The linePos test
			// keeps a child longer than the limit alone on its own line instead of wrapping
			// forever, and it makes newLine on a line's first child do nothing.
			if (linePos > 0 && (lp.newLine || linePos + length > limit)) {
				// The gap between lines is the largest cross spacing asked for on the line just
				// ended.
				lineStart += lineThickness + spacingAfterLine;
				linePos = 0;
				lineThickness = 0;
				spacingAfterLine = 0;
			}
			lp.x = horizontal ? linePos : lineStart;
			lp.y = horizontal ? lineStart : linePos;
			// maxLine is taken before spacing is added, so trailing spacing does not widen the
			// layout.
			maxLine = Math.max(maxLine, linePos + length);
			linePos += length + spacingAlong;
			lineThickness = Math.max(lineThickness, thickness);
			spacingAfterLine = Math.max(spacingAfterLine, spacingAcross);
		}
		int along = maxLine + (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
		// Only the last line's thickness is added, because lineStart already covers the earlier
		// lines and their gaps.
		int across = lineStart + lineThickness + (horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight());
		int width = horizontal ? along : across;
		int height = horizontal ? across : along;
		// resolveSize keeps the result within an EXACTLY or AT_MOST spec.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.x;
			int top = getPaddingTop() + lp.y;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Converted params keep only width and height, so spacing falls back to the layout's
		// values and newLine is false.
		return new LayoutParams(p.width, p.height);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Offsets from the content edge, written by onMeasure and read by onLayout.
		 */
		private int x;
		private int y;
		/** -1: use the layout's spacing. */
		public int horizontalSpacing = -1;
		public int verticalSpacing = -1;
		public boolean newLine;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, -1);
			newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
