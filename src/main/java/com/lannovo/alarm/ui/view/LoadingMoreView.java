/*
 * Footer that shows one of three states, tracked in mLoadStatus: loading (the spinner image),
 * finished (the "no more" text) or error (the error text). It starts in loading, and the owning
 * list moves it between states with the perform* methods. isLoadError lets a click handler decide
 * whether to retry. The spinner's frame animation is started 200 ms after the view is attached to
 * a window.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.MyLog;

public class LoadingMoreView extends FrameLayout {
	private TextView mLoadViewText;
	private ImageView mLoadViewImage;
	private View mLoadHackView;
	private static final int STATUS_LOADING = 1;
	private static final int STATUS_LOAD_FINISH = 2;
	private static final int STATUS_LOAD_ERROR = 3;
	private int mLoadStatus;
	private AnimationDrawable mLoadingAnimDrawable;

	public LoadingMoreView(Context context) {
		super(context);
		initLoadingMoreView();
	}

	public LoadingMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoadingMoreView();
	}

	private void initLoadingMoreView() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_loading_more, this);
		mLoadHackView = findViewById(R.id.load_more_hack);
		mLoadViewText = (TextView) findViewById(R.id.load_txt);
		mLoadViewImage = (ImageView) findViewById(R.id.load_progress);
		// The load_progress image in the layout must hold an AnimationDrawable, or this cast
		// throws.
		mLoadingAnimDrawable = (AnimationDrawable) mLoadViewImage.getDrawable();
		performLoading();
	}

	public void performLoadFinish(boolean buySuggestion) {
		MyLog.logD("performLoadFinish");
		// Guarded, so repeated finish calls are no-ops. A first call with false followed by one
		// with true leaves the hack view visible, because the status is already finished.
		if (mLoadStatus != STATUS_LOAD_FINISH) {
			mLoadStatus = STATUS_LOAD_FINISH;
			mLoadViewText.setText(R.string.load_more_no);
			mLoadViewText.setVisibility(VISIBLE);
			mLoadViewImage.setVisibility(GONE);
			if (buySuggestion) {
				mLoadHackView.setVisibility(GONE);
			}
		}
	}

	public void performLoadFinish() {
		performLoadFinish(false);
	}

	public void performLoadError() {
		MyLog.logD("performLoadError");
		// Not guarded, so the error state is always reapplied; the hack view keeps whatever
		// visibility it had.
		mLoadStatus = STATUS_LOAD_ERROR;
		mLoadViewText.setText(R.string.load_more_error);
		mLoadViewText.setVisibility(VISIBLE);
		mLoadViewImage.setVisibility(GONE);
	}

	public void performLoading() {
		MyLog.logD("performLoading");
		mLoadStatus = STATUS_LOADING;
		mLoadViewImage.setVisibility(VISIBLE);
		mLoadViewText.setVisibility(GONE);
		// Restores the hack view in case a finish with buySuggestion had hidden it.
		mLoadHackView.setVisibility(VISIBLE);
	}

	public boolean isLoadError() {
		return mLoadStatus == STATUS_LOAD_ERROR;
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The delayed runnable runs on the UI thread, 200 ms after attach.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mLoadingAnimDrawable.start();
			}
		}, 200);
	}
}
