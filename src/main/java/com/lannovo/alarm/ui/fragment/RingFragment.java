/*
 * Shows a list of rings fetched with the RequestInfo passed as "extra_data" and opens a ring's
 * detail page on tap. onCreate builds the ListBusiness and a RingAdapter that shares its page list
 * and ext. setupViews wires the adapter and the click handler, and applies an optional empty-state
 * icon and text from the arguments.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.RingAdapter;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

public class RingFragment extends BaseListFragment {

  private ListBusiness mListBusiness;
  private RingAdapter mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RequestInfo requestInfo =
        (RequestInfo) getArguments().getSerializable("extra_data");
    // Without a request the activity finishes, and the business and adapter stay null.
    if (requestInfo == null) {
      getActivity().finish();
    } else {
      mListBusiness =
          new ListBusiness(requestInfo, new TypeToken<ItemList<Ring>>() {}.getType());
      mListBusiness.setBusinessListener(this);
      mAdapter =
          new RingAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt(), 0, this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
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
        // Subtracts the header count to map a list position to an index in the page data.
        int i = position - getListView().getHeaderViewsCount();

        Ring data = (Ring) getListBusiness().getPageDataList().get(i);
        // An empty or blank resource name marks a removed ring: a toast is shown and nothing
        // opens.
        if (StringUtil.isEmptyOrWhitespace(data.mResourceName)) {
          UIHelper.shortToast(getActivity(), R.string.toast_alarm_removed);
        } else {
          // The user and count are attached before launch, so the detail fragment receives a full
          // Ring and fills its views without fetching it again.
          data.mUser = getListBusiness().getExtUser(data.mUserId);
          data.mCount = getListBusiness().getExtCount();
          RingDetailActivity.launch(getActivity(), data, getListBusiness().getExt());
        }
      }
    });

    // getInt returns 0 for a missing argument, so 0 keeps the default empty icon or text.
    int emptyIcon = getArguments().getInt("extra_empty_icon");
    int emptyText = getArguments().getInt("extra_empty_text");
    if (emptyIcon != 0) {
      setEmptyViewIcon(emptyIcon);
    }
    if (emptyText != 0) {
      setEmptyViewText(emptyText);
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

}
