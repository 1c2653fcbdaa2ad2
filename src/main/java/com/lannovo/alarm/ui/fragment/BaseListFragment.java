/*
 * Base fragment that connects a pull-to-refresh list to a paging data source, which subclasses
 * supply through getListBusiness and getAdapter. A pull gesture or refresh() calls setupData(true)
 * to reload from the start. The first load in onActivityCreated and the scroll-triggered load-more
 * call setupData(false) to fetch the next page. The business object reports back through the
 * ListBusinessListener callbacks, which update the adapter, end the refresh header and set the
 * footer state. mListView is assigned only in setupViews, so setupData(false) needs setupViews to
 * have run first.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.business.BaseListBusiness;
import com.lannovo.alarm.business.ListBusinessListener;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.view.EnhanceListView;
import com.lannovo.alarm.ui.view.LoadingMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class BaseListFragment extends BaseFragment implements
		ListBusinessListener {

	private EnhanceListView mListView;

	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		mPullToRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.list);
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh(
							PullToRefreshBase refreshView) {
						// Jump back to the first row so the reloaded list is shown from its top.
						getListView().setSelection(0);
						setupData(true);
					}
				});

		mPullToRefreshListView.setLoadingDrawable(getResources().getDrawable(
				R.anim.loading));

		mListView = (EnhanceListView) mPullToRefreshListView.getRefreshableView();
		if (mListView != null) {
			mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// Once the business reports the end, no further pages are requested from the
					// footer.
					if (!getListBusiness().isReachEnd()) {
						setupData(false);
					}

				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupData(false);
	}

	@Override
	public void setupData(boolean isRefresh) {
		if (isRefresh) {
			getListBusiness().refreshPage();
		} else {
			// Show the footer's loading state before asking for the next page.
			mListView.performLoading();
			getListBusiness().nextPage();
		}

	}

	public EnhanceListView getListView() {
		return mListView;
	}

	public PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}

	public abstract BaseAdapter getAdapter();

	public abstract BaseListBusiness getListBusiness();

	@Override
	public View[] getContentViews() {
		return new View[] { mListView };
	}

	public boolean isListScroll() {
		return mListView.isScroll();
	}

	@Override
	public void onStartLoad() {

	}

	@Override
	public void onDataLoaded() {
		getAdapter().notifyDataSetChanged();
		mPullToRefreshListView.onRefreshComplete();
		changeLoadingViewState(true);

		// Keep loading while the list is short. For example, with first visible position 10, 6
		// visible rows and 20 items, 16 >= 16 and the next page is requested at once.
		if (!getListBusiness().isReachEnd()) {
			int firstPos = getListView().getFirstVisiblePosition();
			int count = getListView().getChildCount();
			if (firstPos + count >= (getAdapter().getCount() - 4)
					&& getListView().getOnLoadMoreListener() != null) {
				getListView().getOnLoadMoreListener().onLoadMore();
			}
		}
	}

	@Override
	public void onLoadFinish() {

		mListView.performLoadFinish(true);
		// When the business holds no items after loading, the empty view state is switched.
		if (getListBusiness().getDataSize() == 0) {
			changeEmptyViewState(false);
		}
	}

	@Override
	public void onError(int errCode, String errMsg) {

		mPullToRefreshListView.onRefreshComplete();
		// Page number 0 means the first load failed, so the footer only finishes; later pages show
		// the load-error state instead.
		if (getListBusiness().getPageNum() == 0) {
			mListView.performLoadFinish(true);
		} else {
			mListView.performLoadError();
		}
	}

	@Override
	public void onDestroy() {
		// getListBusiness may return null, so it is checked before the business is destroyed.
		if (getListBusiness() != null) {
			getListBusiness().destory();
		}
		super.onDestroy();
	}

	public void refresh() {
		// Shows the refresh header from code, since no pull gesture triggered it, then reloads.
		mPullToRefreshListView.setRefreshing();
		setupData(true);
	}

}
