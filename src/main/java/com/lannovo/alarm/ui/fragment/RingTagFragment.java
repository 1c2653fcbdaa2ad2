/*
 * Shows a paged list of rings for the tag title passed under "extra_data". One of three requests
 * is chosen from that title. ListBusiness loads the pages, RingAdapter renders them, and a tap
 * opens RingDetailActivity for the chosen ring.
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
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.RingAdapter;
import com.lannovo.alarm.util.StringUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class RingTagFragment extends BaseListFragment {
    private ListBusiness mListBusiness;
    private RingAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RequestInfo requestInfo;
        // Two special titles select the nearby request, which uses the account's longitude and
        // latitude, or the TA request; any other title is sent as-is to the tag list request.
        String tagTitle = getArguments().getString("extra_data");
        if (StringUtil.equals(tagTitle, "身边")) {
            // call api: ring tag nearby list
            requestInfo = ApiRequest.getRingTagNearbyListRequest(getAccount().getLongitude(), getAccount().getLatitude());
        } else if (StringUtil.equals(tagTitle, "TA")) {
            // call api: ring tag ta list
            requestInfo = ApiRequest.getRingTagTaListRequest();
        } else {
            // call api: ring tag list
            requestInfo = ApiRequest.getRingTagListRequest(tagTitle);
        }

        // Gson's TypeToken keeps the generic type ItemList<Ring>, which ListBusiness needs to
        // parse responses.
        Type type = new TypeToken<ItemList<Ring>>() {
        }.getType();
        mListBusiness = new ListBusiness(requestInfo, type);
        mListBusiness.setBusinessListener(this);

        // The adapter works from the business's page data and ext. The 0 argument is where
        // RingTopFragment passes 1.
        mAdapter = new RingAdapter(getActivity(), mListBusiness.getPageDataList(),
                mListBusiness.getExt(), 0, this);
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

        getListView().setDivider(null);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so the header count is subtracted; with one
                // header, position 3 maps to data index 2.
                int pos = position - getListView().getHeaderViewsCount();
                Ring item = (Ring) getListBusiness().getPageDataList().get(pos);
                // Copies the user and count from the business's ext data onto the item before
                // passing it to the detail screen.
                item.mUser = getListBusiness().getExtUser(item.mUserId);
                item.mCount = getListBusiness().getExtCount();
                RingDetailActivity.launch(getActivity(), item, getListBusiness().getExt());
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
