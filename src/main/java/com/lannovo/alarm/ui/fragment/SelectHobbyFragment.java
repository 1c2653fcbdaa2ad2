/*
 * Shows the fixed hobby list through the list machinery of BaseListFragment.
 * SimpleStringListBusiness serves the R.array.hobby strings and reports to this fragment, and
 * HobbyAdapter is built on the business's page data list. getAdapter and getListBusiness hand both
 * to the base class, and getChecked gives the current selection.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;
import com.lannovo.alarm.business.BaseListBusiness;
import com.lannovo.alarm.business.SimpleStringListBusiness;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.HobbyAdapter;

import java.util.Arrays;
import java.util.Collection;

/**
 * Lists the hobbies of R.array.hobby; the ones passed under "extra_data" start checked.
 */
public class SelectHobbyFragment extends BaseListFragment {

	private SimpleStringListBusiness mListBusiness;
	private HobbyAdapter mAdapter;
	private boolean mPreselected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListBusiness = new SimpleStringListBusiness(Arrays.asList(getResources().getStringArray(R.array.hobby)));
		mListBusiness.setBusinessListener(this);
		mAdapter = new HobbyAdapter(getActivity(), mListBusiness.getPageDataList());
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
	}

	@Override
	public void onDataLoaded() {
		// Preselection runs only on the first load, so a later reload keeps whatever the user has
		// changed.
		if (!mPreselected) {
			mPreselected = true;
			mAdapter.setChecked(mListBusiness.getPageDataList(), getArguments().getStringArray("extra_data"));
		}
		// The whole list arrives in one page; without the end mark the prefetch would add it again.
		getListView().performLoadFinish(true);
		getListBusiness().setReachEnd(true);
		// The base handling runs last, after the end mark is set.
		super.onDataLoaded();
	}

	public Collection<String> getChecked() {
		return mAdapter.getChecked();
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public BaseListBusiness getListBusiness() {
		return mListBusiness;
	}
}
