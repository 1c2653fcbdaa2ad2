/*
 * Lets the user choose an alarm ring and returns it to the calling activity as the "data" extra
 * with RESULT_OK, then finishes. Server rings are listed through ListBusiness and
 * AlarmRingAdapter, and a header row offers a random ring drawn from a pool. The pool starts from
 * the "random_ring_list" argument and is fetched again on every resume under
 * REQUEST_ID_RANDOM_RING. Cache results with any other id go to the base class.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.AlarmRingData;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.adapter.AlarmRingAdapter;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.view.item.AlarmRingItemView;
import com.lannovo.alarm.util.RandomUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SelectAlarmRingFragment extends BaseListFragment {
    /**
     * Keeps the random-pool result in onCacheSuccess apart from the ones passed to the base class.
     */
    private static final int REQUEST_ID_RANDOM_RING = 1;

    private AlarmRingItemView mRandomItemView;
    private ListBusiness mListBusiness;
    private AlarmRingAdapter mAdapter;
    private String mTemplateType;
    /**
     * Rings the header's random entry is picked from; null until the argument or a fetch supplies
     * one.
     */
    private List<Ring> mRandomRingList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTemplateType = getArguments().getString("extra_template_type");
        // Unchecked cast; if the argument is absent the pool stays null.
        mRandomRingList = (List<Ring>) getArguments().getSerializable("random_ring_list");

        RequestInfo requestInfo = ApiRequest.getSelectAlarmRingListRequest();
        mListBusiness = new ListBusiness(requestInfo, new TypeToken<ItemList<Ring>>() {
        }.getType());
        mListBusiness.setBusinessListener(this);
        mAdapter = new AlarmRingAdapter(
                getActivity(),
                mListBusiness.getPageDataList(),
                mListBusiness.getExt(),
                0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        View headerView = inflater.inflate(R.layout.include_alarm_ring_header, null);
        // The header is not selectable, and its item view gets its own click listener below.
        getListView().addHeaderView(headerView, null, false);

        // Shared with the header item; it returns whatever Ring that view currently holds.
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ring data = ((AlarmRingItemView) v).getData();
                Intent intent = new Intent();
                intent.putExtra("data", data);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        };

        mRandomItemView = (AlarmRingItemView) headerView.findViewById(R.id.item1);
        mRandomItemView.setOnClickListener(itemClickListener);
        // Needs mRandomItemView, so it runs after the header item is found; onResume fills it
        // again.
        setRandomRing();

        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header, so with one header position 1 maps to page item
                // 0.
                int index = position - getListView().getHeaderViewsCount();
                Ring ring = (Ring) getListBusiness().getPageDataList().get(index);
                // The ring's user is attached from the list's ext data before the ring is
                // returned.
                ring.mUser = getListBusiness().getExtUser(ring.mUserId);
                Intent intent = new Intent();
                intent.putExtra("data", ring);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header is filled from the pool as it is now; the fetch that follows only changes the
        // pool, so its rings show up at the next call to setRandomRing.
        setRandomRing();
        requestRandomRing();
    }

    private void setRandomRing() {
        // Picks a pool entry at an index from RandomUtil.randomInt over the pool size, and falls
        // back to AlarmRingData's default ring when the pool is null or empty. The random id and
        // title are then set on the object returned by copy().
        Ring randomRing = null;
        if (mRandomRingList != null && mRandomRingList.size() > 0) {
            int index = RandomUtil.randomInt(mRandomRingList.size());
            randomRing = mRandomRingList.get(index);
        }
        if (randomRing == null) {
            randomRing = AlarmRingData.getDefaultRing();
        }
        Ring data = randomRing.copy();
        data.mRandomRingId = 1;
        data.mTitle = AlarmHelper.getRingRandomName(1);
        mRandomItemView.setData(-1, data);
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    private void requestRandomRing() {
        // The request is built from the template type and the sex of getAccount().
        getCacheManager().register(
            REQUEST_ID_RANDOM_RING,
            ApiRequest.getRingRandomListRequest(
                    mTemplateType,
                    getAccount().getSex()),
            this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object responseData) {
        if (requestId == REQUEST_ID_RANDOM_RING) {
            // If parsing yields no list, no result or no items, the current pool is kept
            // unchanged.
            ItemList<Ring> itemList = ApiResponse.getRingList((String) responseData);
            if (itemList != null && itemList.result != null && itemList.result.dataItems != null) {
                if (mRandomRingList == null) {
                    mRandomRingList = new ArrayList<Ring>();
                }
                // Replaces the pool, so a fetch on every resume does not add the same rings again.
                mRandomRingList.clear();
                mRandomRingList.addAll(itemList.result.dataItems);
                if (itemList.ext != null) {
                    // Users are looked up for every ring in the pool.
                    for (Ring ring : mRandomRingList) {
                        ring.mUser = itemList.ext.getUser(ring.mUserId);
                    }
                }
            }
        } else {
            super.onCacheSuccess(requestId, requestInfo, responseData);
        }
    }
}
