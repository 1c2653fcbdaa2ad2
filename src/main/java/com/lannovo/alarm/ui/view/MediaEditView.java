/*
 * A trimming bar with two draggable handles. Dragging a handle moves its line, resizes the grey
 * cover on that side up to the line's center, and re-centers the matching label over the line.
 * After each accepted move, the listener gets the track length and both line positions measured
 * from the padding. Handles, lines and covers are found by id in onFinishInflate, but the labels
 * come only from setTextView. setTextView must therefore run before any drag or any setLeftText or
 * setRightText call.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DensityUtil;

public class MediaEditView extends RelativeLayout implements View.OnTouchListener {

    private OnMediaDragListener mListener;

    private ImageView mLeftDragView;

    private ImageView mRightDragView;

    private TextView mLeftTextView;

    private TextView mRightTextView;

    /**
     * 左侧的线
     */
    private View mLeftLineView;

    /**
     * 右侧的线
     */
    private View mRightLineView;

    /**
     * 左侧灰色覆盖
     */
    private View mLeftCoverView;

    /**
     * 右侧灰色覆盖
     */
    private View mRightCoverView;

    /**
     * Raw screen X of the last touch event, used to turn each MOVE into an offset since the
     * previous one.
     */
    private int mX;

    /**
     * 屏幕宽度
     */
    private int mScreenWidth;

    /**
     * 总长度（只计算线之间的长度）
     */
    private int mTotalLength;

    /**
     * The left line's left edge plus 3 dp; the same amount is taken off the right side when
     * computing mTotalLength.
     */
    private int mPadding;

    public MediaEditView(Context context) {
        super(context);
    }

    public MediaEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        mLeftDragView = (ImageView) findViewById(R.id.left_drag);
        mLeftDragView.setOnTouchListener(this);
        mRightDragView = (ImageView) findViewById(R.id.right_drag);
        mRightDragView.setOnTouchListener(this);

        mLeftLineView = findViewById(R.id.left_line);
        mRightLineView = findViewById(R.id.right_line);

        mLeftCoverView = findViewById(R.id.left_cover);
        mRightCoverView = findViewById(R.id.right_cover);

        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The measurements are taken on the first pass, after super.onLayout has placed the lines,
        // so mLeftLineView.getLeft() is valid. Example: a 1080 px screen, the left line at 30 px
        // and 3 dp = 9 px give mPadding 39 and mTotalLength 1080 - 78 = 1002.
        if (mTotalLength == 0) {
            super.onLayout(changed, l, t, r, b);
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            mPadding = mLeftLineView.getLeft() + DensityUtil.dip2px(getContext(), 3);
            mTotalLength = mScreenWidth - mPadding * 2;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getRawX is screen-relative, so the offset is not skewed as the dragged handle
                // moves under the finger.
                mX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                final int offsetX = (int) event.getRawX() - mX;
                final int top = v.getTop();
                final int bottom = v.getBottom();
                final int left = v.getLeft() + offsetX;
                final int right = v.getRight() + offsetX;
                // mX advances even when the move is rejected below, so motion past a limit is
                // dropped rather than stored up.
                mX = (int) event.getRawX();

                if (v == mLeftDragView) {
                    // The left handle may not go past this view's left edge or past the right
                    // handle's left edge.
                    if (left >= 0 && right <= mRightDragView.getLeft()) {
                        // layout() places views directly without touching their layout params;
                        // onLayout lays the children out only the first time, so they stay here
                        // through later layout passes.
                        v.layout(left, top, right, bottom);
                        mLeftLineView.layout(mLeftLineView.getLeft() + offsetX, mLeftLineView.getTop(), mLeftLineView.getRight() + offsetX, mLeftLineView.getBottom());
                        // The label is centered over the line: a line center of 300 px and a 100
                        // px wide label give a left margin of 250.
                        final int lineCenter = mLeftLineView.getLeft() + (mLeftLineView.getRight() - mLeftLineView.getLeft()) / 2;
                        mLeftCoverView.layout(mLeftCoverView.getLeft(), mLeftCoverView.getTop(), lineCenter, mLeftCoverView.getBottom());
                        final int leftMargin = lineCenter - mLeftTextView.getWidth() / 2;
                        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftTextView.getLayoutParams();
                        leftParams.setMargins(leftMargin, 0, 0, 0);
                        if (mListener != null) {
                            mListener.onMediaDrag(mTotalLength, mLeftLineView.getLeft() - mPadding, mRightLineView.getRight() - mPadding);
                        }
                    }
                } else if (v == mRightDragView) {
                    // The right handle may not cross the left handle's right edge and must stay
                    // left of getRight(), which is this view's right edge in its parent's
                    // coordinates.
                    if (left >= mLeftDragView.getRight() && right < getRight()) {
                        v.layout(left, top, right, bottom);
                        mRightLineView.layout(mRightLineView.getLeft() + offsetX, mRightLineView.getTop(), mRightLineView.getRight() + offsetX, mRightLineView.getBottom());
                        final int lineCenter = mRightLineView.getLeft() + (mRightLineView.getRight() - mRightLineView.getLeft()) / 2;
                        mRightCoverView.layout(lineCenter, mRightCoverView.getTop(), mRightCoverView.getRight(), mRightCoverView.getBottom());
                        // The right margin is measured from the screen width: a width of 1080, a
                        // line center of 800 and a label width of 100 give 1080 - (50 + 800) =
                        // 230.
                        final int rightMargin = mScreenWidth - (mRightTextView.getWidth() / 2 + lineCenter);
                        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightTextView.getLayoutParams();
                        rightParams.setMargins(0, 0, rightMargin, 0);
                        if (mListener != null) {
                            mListener.onMediaDrag(mTotalLength, mLeftLineView.getLeft() - mPadding, mRightLineView.getRight() - mPadding);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Returning true for every event keeps the handle receiving MOVE and UP events for the
        // whole gesture.
        return true;
    }

    public void setOnMediaEditListener(OnMediaDragListener listener) {
        mListener = listener;
    }

    public void setLeftText(String text) {
        mLeftTextView.setText(text);
    }

    public void setRightText(String text) {
        mRightTextView.setText(text);
    }

    public void setTextView(TextView leftTextView, TextView rightTextView) {
        mLeftTextView = leftTextView;
        mRightTextView = rightTextView;
    }

    public interface OnMediaDragListener {

        /**
         * 在进行拖动时调用
         *
         * @param totalLength
         * @param leftPosition  相对于线左边的位置
         * @param rightPosition 相对于线右边的位置
         */
        void onMediaDrag(int totalLength, int leftPosition, int rightPosition);
    }
}
