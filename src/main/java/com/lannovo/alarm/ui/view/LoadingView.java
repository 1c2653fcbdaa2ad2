/*
 * Shows a centered ImageView that plays the R.anim.loading frame animation. The animation is
 * started 200 ms after the view is attached and again each time its window gains focus.
 * setLoadingDrawable swaps in another animation, which those same two triggers then start.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannovo.alarm.R;

public class LoadingView extends LinearLayout {

    private ImageView mImageView;

    private AnimationDrawable mLoadingAnimDrawable;

    private CharSequence mLoadingText;

    private int mDrawablePadding;

    public LoadingView(Context context) {
        super(context);
        initLoadingView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView();
    }

    /**
     * The cast on the last line requires R.anim.loading to inflate as an AnimationDrawable; any
     * other drawable type throws ClassCastException here, during construction.
     */
    private void initLoadingView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        mImageView = new ImageView(getContext());
        mImageView.setImageResource(R.anim.loading);
        addView(mImageView);
        mLoadingAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (mLoadingAnimDrawable != null) {
                mLoadingAnimDrawable.start();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runnable reads the field when it runs, so a drawable set by setLoadingDrawable
        // during the 200 ms delay is the one that gets started.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadingAnimDrawable.start();
            }
        }, 200);
    }

    public void setLoadingDrawable(AnimationDrawable loadingDrawable) {
        mLoadingAnimDrawable = loadingDrawable;
        mImageView.setImageDrawable(mLoadingAnimDrawable);
    }

}
