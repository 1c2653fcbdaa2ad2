/*
 * Shows the ring top list filtered by sex, with a banner header and a hot-ring header above the
 * rows. changeSex swaps the request and reloads the list. Tapping a row opens the detail screen
 * unless the ring's resource name is blank. onDataLoaded marks the business as at its end after
 * each load, so the list does not page further.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.RingAdapter;
import com.lannovo.alarm.ui.view.HomeBannerView;
import com.lannovo.alarm.ui.view.RingHotView;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class RingTopFragment extends BaseListFragment {
    private ListBusiness mListBusiness;
    private RingAdapter mAdapter;
    private HomeBannerView mBannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // call api : ring top list
        String sexFilter = PreferenceManager.getInstance(getActivity()).getSharedString("sex_filter", null);
        if (StringUtil.isEmpty(sexFilter)) {
            sexFilter = StringUtil.equals(Account.getInstance(getActivity()).getSex(), "M") ? "F" : "M";
        }

        Type type = new TypeToken<ItemList<Ring>>() {
        }.getType();
        mListBusiness = new ListBusiness(ApiRequest.getRingTopListRequest(sexFilter), type);
        mListBusiness.setBusinessListener(this);

        mAdapter = new RingAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt(),
                1, this);
    }

    public void changeSex(String sex) {
        // Replaces the request and then reloads through setupData(true).
        mListBusiness.changeRequestInfo(ApiRequest.getRingTopListRequest(sex));
        setupData(true);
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

        // The banner is started here and stopped in onDestroy; it begins hidden.
        mBannerView = new HomeBannerView(getActivity());
        mBannerView.start();
        mBannerView.hide();

        getListView().setDivider(null);
        // Both headers are added before setAdapter. They shift every row position, which the click
        // handler corrects for.
        getListView().addHeaderView(mBannerView, null, false);
        getListView().addHeaderView(new RingHotView(getActivity(), this), null, false);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With these two headers and none from the superclass, position 2 maps to data
                // index 0.
                int pos = position - getListView().getHeaderViewsCount();
                Ring item = (Ring) getListBusiness().getPageDataList().get(pos);
                // A blank resource name gets a toast instead of the detail screen.
                if (StringUtil.isEmptyOrWhitespace(item.mResourceName)) {
                    UIHelper.shortToast(getActivity(), R.string.toast_alarm_removed);
                } else {
                    item.mUser = getListBusiness().getExtUser(item.mUserId);
                    item.mCount = getListBusiness().getExtCount();
                    RingDetailActivity.launch(getActivity(), item, getListBusiness().getExt());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Guarded because onDestroy can run without setupViews having created the banner.
        if (mBannerView != null) {
            mBannerView.stop();
        }
        super.onDestroy();
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * With an empty body, the base class's requests to change the empty view have no effect here.
     */
    @Override
    public void changeEmptyViewState(boolean hideEmptyView) {
        // empty view state is left unchanged
    }

    @Override
    public void onDataLoaded() {
        // Marks the load finished and the business as at its end before the base handling runs, so
        // no further page is requested.
        getListView().performLoadFinish(true);
        getListBusiness().setReachEnd(true);
        super.onDataLoaded();
    }
}
