/*
 * Lists Ta entries of one section type, read from the "extra_data" argument, paging through
 * ListBusiness with a TaAdapter. Tapping an entry opens TaUserInfoActivity for that entry's target
 * user.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ta;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.TaAdapter;
import com.google.gson.reflect.TypeToken;

public class TaListFragment extends BaseListFragment {

	private ListBusiness mListBusiness;
	private TaAdapter mAdapter;
	private int mType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		// Arguments must be set; a missing key reads as 0, which is TYPE_ALL and falls through to
		// the like-both request.
		mType = data.getInt("extra_data");

		RequestInfo requestInfo;
		// Every type other than nearby, like-me and me-like, including TYPE_LIKE_BOTH, loads the
		// like-both list.
		if (mType == TaFragment.TYPE_NEARBY) {
			requestInfo = ApiRequest.getTaNearbyListRequest();
		} else if (mType == TaFragment.TYPE_LIKE_ME) {
			requestInfo = ApiRequest.getTaLikeMeListRequest();
		} else if (mType == TaFragment.TYPE_ME_LIKE) {
			requestInfo = ApiRequest.getTaMeLikeListRequest();
		} else {
			requestInfo = ApiRequest.getTaLikeBothListRequest();
		}
		mListBusiness = new ListBusiness(requestInfo, new TypeToken<ItemList<Ta>>() {
		}.getType());
		mListBusiness.setBusinessListener(this);

		// The adapter also gets mType, so rows can render per section.
		mAdapter = new TaAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt(), mType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		getListView().setAdapter(mAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include header views; e.g. with one header, position 1 maps to
				// page item 0.
				position = position - getListView().getHeaderViewsCount();
				Ta ta = (Ta) getListBusiness().getPageDataList().get(position);
				TaUserInfoActivity.launch(getActivity(), ta.mTargetUserId, ta.mTargetUser);
			}
		});
	}

	@Override
	public ListBusiness getListBusiness() {
		return mListBusiness;
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

}
