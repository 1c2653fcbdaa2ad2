/*
 * Extends ListView with a LoadingMoreView footer and uses its own scroll events to ask for more
 * data. The view registers itself as the real scroll listener. A listener passed to
 * setOnScrollListener is only stored and receives forwarded calls, so it can never displace the
 * load-more check. The perform* methods pass state changes through to the footer, and clicking the
 * footer while it shows an error retries the load.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class EnhanceListView extends ListView implements AbsListView.OnScrollListener {
	private LoadingMoreView mLoadMoreView;
	private LoadingMoreView.OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mIsScroll;

	public EnhanceListView(Context context) {
		this(context, null);
	}

	public EnhanceListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EnhanceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEnhanceListView(true);
	}

	private void initEnhanceListView(boolean showLoadingMore) {
		if (showLoadingMore) {
			mLoadMoreView = new LoadingMoreView(getContext());
			mLoadMoreView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks act only in the error state: the footer returns to loading before the
					// listener is asked to fetch again.
					if (mLoadMoreView.isLoadError()) {
						mLoadMoreView.performLoading();
						if (mOnLoadMoreListener != null) {
							mOnLoadMoreListener.onLoadMore();
						}
					}
				}
			});
			// The false flag makes the footer unselectable as a list item.
			addFooterView(mLoadMoreView, null, false);
		}
		// Calls super directly because the override below only stores the client listener.
		super.setOnScrollListener(this);
	}

	public View getLoadMoreView() {
		return mLoadMoreView;
	}

	public void performLoading() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoading();
		}
	}

	public void performLoadError() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadError();
		}
	}

	public void performLoadFinish() {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadFinish();
		}
	}

	public void performLoadFinish(boolean buySuggestion) {
		if (mLoadMoreView != null) {
			mLoadMoreView.performLoadFinish(buySuggestion);
		}
	}

	public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	public LoadingMoreView.OnLoadMoreListener getOnLoadMoreListener() {
		return mOnLoadMoreListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener onScrollLisener) {
		mOnScrollListener = onScrollLisener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any touch-scroll or fling state counts as scrolling; only SCROLL_STATE_IDLE clears the
        // flag.
        if(scrollState!=OnScrollListener.SCROLL_STATE_IDLE) {  
        	mIsScroll = true;  
        }else{  
        	mIsScroll = false;  
        }  
		// The count includes the footer. For example, first visible 10 with 8 children gives 18,
		// and an adapter count of 22 gives 18+4 ≥ 22, so the listener fires. This check runs on
		// every state change, including idle, so the listener can be called repeatedly and must
		// tolerate that.
		int lastItem = view.getFirstVisiblePosition() + view.getChildCount();
		if (lastItem + 4 >= view.getAdapter().getCount()) {
			if (mOnLoadMoreListener != null) {
				mOnLoadMoreListener.onLoadMore();
			}
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	
	public boolean isScroll() {
		return mIsScroll;
	}
}
