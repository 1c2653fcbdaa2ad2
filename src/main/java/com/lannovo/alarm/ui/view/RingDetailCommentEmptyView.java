/*
 * Wraps an inflated empty-comments layout, and show() and hide() toggle the inner empty_root view
 * rather than this frame, so the frame keeps its place while its content appears or disappears.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lannovo.alarm.R;

public class RingDetailCommentEmptyView extends FrameLayout {

    private View mRootView;

    public RingDetailCommentEmptyView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.ring_detail_comment_empty, this);
        mRootView = findViewById(R.id.empty_root);
    }

    public void show() {
        mRootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mRootView.setVisibility(View.GONE);
    }
}
