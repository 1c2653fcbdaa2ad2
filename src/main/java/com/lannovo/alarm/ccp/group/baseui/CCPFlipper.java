/*
 * A page container for the emoji panel that turns pages on horizontal flings and reports each turn
 * and each measure pass to listeners. Touches reach the gesture detector only while
 * setInterceptTouchEvent(true) is in force. Every touch is still passed on to the children, so
 * taps on emoji cells keep working. processVelocity is the one place that changes the page, both
 * for flings and for callers that pass their own index and velocity.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * Pages of the emoji panel; a horizontal fling turns the page.
 */
public class CCPFlipper extends ViewFlipper {

    /**
     * The minimum fling speed for a page turn, in the pixels per second that GestureDetector
     * reports.
     */
    private static final int FLING_VELOCITY = 600;

    public interface OnFlipperPageListener {
        void onFlipperPage(int lastIndex, int currIndex);
    }

    public interface OnCCPFlipperMeasureListener {
        void onCCPFlipperMeasure(int width, int height);
    }

    private OnFlipperPageListener mPageListener;
    private OnCCPFlipperMeasureListener mMeasureListener;
    private boolean mInterceptTouch;
    private final GestureDetector mDetector;

    public CCPFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                processVelocity(getDisplayedChild(), (int) velocityX);
                return true;
            }
        });
    }

    public void setOnFlipperListner(OnFlipperPageListener listener) {
        mPageListener = listener;
    }

    public void setOnCCPFlipperMeasureListener(OnCCPFlipperMeasureListener listener) {
        mMeasureListener = listener;
    }

    public void setInterceptTouchEvent(boolean intercept) {
        mInterceptTouch = intercept;
    }

    public int getVisiableIndex() {
        return getDisplayedChild();
    }

    /** A fast fling moves one page from index (left for negative velocity); a slow one stays there. */
    public void processVelocity(int index, int velocity) {
        int next = index;
        if (velocity < -FLING_VELOCITY) {
            next = index + 1;
        } else if (velocity > FLING_VELOCITY) {
            next = index - 1;
        }
        // Clamps the target to the valid child range. With 5 pages, index 4 and velocity -900 give
        // 5, which is clamped back to 4, so no turn happens. With no children the upper bound is
        // -1 and next becomes 0.
        next = Math.max(0, Math.min(next, getChildCount() - 1));
        int last = getDisplayedChild();
        // The listener hears only real changes, with the page that was left and the page now
        // shown.
        if (next != last && next >= 0) {
            setDisplayedChild(next);
            if (mPageListener != null) {
                mPageListener.onFlipperPage(last, next);
            }
        }
    }

    public void releaseFlipper() {
        stopFlipping();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mInterceptTouch) {
            // The detector sees the event, but its result is ignored, so the children still
            // receive the event through super.
            mDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMeasureListener != null) {
            // Reported after every measure pass, so the listener can size the pages to the
            // flipper.
            mMeasureListener.onCCPFlipperMeasure(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
