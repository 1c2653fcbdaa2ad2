/*
 * Shows the home list whose header holds four TaView sections: like-both, like-me, me-like and
 * nearby. They are filled from the single TaList item that ListBusiness loads. onDataLoaded
 * resolves each entry's user from the list's ext data, shows the non-empty sections, and marks the
 * list finished so no more pages are fetched. On resume, for a logged-in account, it requests a
 * feed count with at most one request pending. A positive count shows a fading tip that opens
 * FeedListActivity, and a local broadcast can hide that tip.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.model.FeedCount;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.Ta;
import com.lannovo.alarm.model.TaList;
import com.lannovo.alarm.ui.activity.FeedListActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.HolderAdapter;
import com.lannovo.alarm.ui.view.TaView;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class TaFragment extends BaseListFragment {

	/**
	 * Cache request id; other ids are forwarded to the base class.
	 */
	private static final int REQUEST_ID_FEED_COUNT = 1;

	/**
	 * Section type codes passed to TaView.setData. TaListFragment maps NEARBY, LIKE_ME and ME_LIKE
	 * to their own requests and uses the like-both request for any other value.
	 */
	public static final int TYPE_ALL = 0x0000;
	public static final int TYPE_LIKE_BOTH = 0x0001;
	public static final int TYPE_LIKE_ME = 0x0002;
	public static final int TYPE_ME_LIKE = 0x0003;
	public static final int TYPE_NEARBY = 0x0004;

	private TaView mLikeBothView;
	private TaView mLikeMeView;
	private TaView mMeLikeView;
	private TaView mNearbyView;
	private TextView mTaFeedTipTextView;
	private View mTaFeedTipView;

	private ListBusiness mListBusiness;
	private HolderAdapter mAdapter;

	private FeedCount mFeedCount;
	/**
	 * True while a feed-count request is pending, so repeated onResume calls don't register it
	 * twice; onCacheSuccess clears it.
	 */
	private boolean mIsRequestFeedCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The response must decode to Item<TaList>, the single item that onDataLoaded casts to
		// TaList.
		mListBusiness = new ListBusiness(ApiRequest.getTaListRequest(), new TypeToken<Item<TaList>>() {
		}.getType());
		mListBusiness.setBusinessListener(this);
		mAdapter = new HolderAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt());
		// Registered in onCreate and unregistered in onDestroy, so the receiver outlives view
		// recreation.
		getLocalBroadcastManager().registerReceiver(mReceiver, new IntentFilter("cxwx.action.HIDE_TA_FEED_COUNT_TIP"));
	}

	@Override
	public void onDestroy() {
		getLocalBroadcastManager().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// mTaFeedTipView is null if the broadcast arrives before onCreateView has run.
			if (intent.getAction().equals("cxwx.action.HIDE_TA_FEED_COUNT_TIP") && mTaFeedTipView != null) {
				mTaFeedTipView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ta, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);

		// add list head view
		{
			View headerView = inflater.inflate(R.layout.ta_header, null);
			// Added as a non-selectable header, which shifts list positions by one.
			getListView().addHeaderView(headerView, null, false);
			mLikeBothView = (TaView) headerView.findViewById(R.id.ta_like_both);
			mMeLikeView = (TaView) headerView.findViewById(R.id.ta_me_like);
			mLikeMeView = (TaView) headerView.findViewById(R.id.ta_like_me);
			mNearbyView = (TaView) headerView.findViewById(R.id.ta_nearby);
		}

		mTaFeedTipView = rootView.findViewById(R.id.ta_feed_tip);
		mTaFeedTipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedListActivity.luanch(v.getContext(), 0, null);
				mTaFeedTipView.setVisibility(View.GONE);
			}
		});
		mTaFeedTipTextView = (TextView) rootView.findViewById(R.id.ta_feed_tip_text);

		getListView().setDivider(null);
		getPullToRefreshListView().setAdapter(mAdapter);
	}

	@Override
	public void onDataLoaded() {
		// The header is refreshed only when exactly one item, the TaList, was loaded; otherwise
		// the sections keep their previous state.
		if (getListBusiness().getDataSize() == 1) {
			TaList taList = (TaList) getListBusiness().getPageDataList().get(0);
			// Each section is shown only for a non-null, non-empty list; e.g. an empty nearby list
			// hides mNearbyView.
			if (taList.mLikeBothList != null && taList.mLikeBothList.size() > 0) {
				setupTaListUser(taList.mLikeBothList);
				mLikeBothView.setData(TYPE_LIKE_BOTH, taList.mLikeBothList);
				mLikeBothView.show();
			} else {
				mLikeBothView.hide();
			}

			if (taList.mLikeMeList != null && taList.mLikeMeList.size() > 0) {
				setupTaListUser(taList.mLikeMeList);
				mLikeMeView.setData(TYPE_LIKE_ME, taList.mLikeMeList);
				mLikeMeView.show();
			} else {
				mLikeMeView.hide();
			}

			if (taList.mMeLikeList != null && taList.mMeLikeList.size() > 0) {
				setupTaListUser(taList.mMeLikeList);
				mMeLikeView.setData(TYPE_ME_LIKE, taList.mMeLikeList);
				mMeLikeView.show();
			} else {
				mMeLikeView.hide();
			}

			if (taList.mNearbyList != null && taList.mNearbyList.size() > 0) {
				setupTaListUser(taList.mNearbyList);
				mNearbyView.setData(TYPE_NEARBY, taList.mNearbyList);
				mNearbyView.show();
			} else {
				mNearbyView.hide();
			}
		}

		// The whole screen is one page, so loading is finished and reachEnd is set before the base
		// class handles the data.
		getListView().performLoadFinish(true);
		getListBusiness().setReachEnd(true);
		super.onDataLoaded();
	}

	/**
	 * Fills mTargetUser on each Ta in place from the ext user data by id, before the list goes to
	 * TaView.
	 */
	private void setupTaListUser(List<Ta> taList) {
		for (Ta ta : taList) {
			ta.mTargetUser = getListBusiness().getExtUser(ta.mTargetUserId);
		}
	}

	@Override
	public ListBusiness getListBusiness() {
		return mListBusiness;
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getListBusiness() != null) {
			// Swaps in a newly built list request each time the fragment resumes.
			getListBusiness().changeRequestInfo(ApiRequest.getTaListRequest());
		}
		if (getAccount().isLogin() && !mIsRequestFeedCount) {
			getCacheManager().register(REQUEST_ID_FEED_COUNT, ApiRequest.getFeedCountRequest(), this);
			mIsRequestFeedCount = true;
		}
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
		if (requestId == REQUEST_ID_FEED_COUNT) {
			Item<FeedCount> t = ApiResponse.getFeedCount((String) response);
			// The tip appears only for a positive like total, and the nearby section is not given
			// the count.
			if (t != null && t.result != null && t.result.mLikeTotalCount > 0) {
				mFeedCount = t.result;
				mTaFeedTipTextView.setText(getString(R.string.ta_feed_tip, t.result.mLikeTotalCount));
				mTaFeedTipView.setVisibility(View.VISIBLE);
				mTaFeedTipView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mLikeBothView.setFeedCount(mFeedCount);
				mMeLikeView.setFeedCount(mFeedCount);
				mLikeMeView.setFeedCount(mFeedCount);
			}
			// Cleared after any successful response, including a zero count, so the next resume
			// may request again.
			mIsRequestFeedCount = false;
		} else {
			super.onCacheSuccess(requestId, requestInfo, response);
		}
	}

}
