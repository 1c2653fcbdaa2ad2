/*
 * Wraps the ta_user_info_ring_empty layout and toggles only its empty_root child, so the
 * FrameLayout itself stays in place while show and hide change what is drawn.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lannovo.alarm.R;

public class TaUserInfoRingCommentEmptyView extends FrameLayout {
	private View mRootView;

	public TaUserInfoRingCommentEmptyView(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.ta_user_info_ring_empty, this);
		mRootView = findViewById(R.id.empty_root);
	}

	public void show() {
		mRootView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mRootView.setVisibility(View.GONE);
	}
}
