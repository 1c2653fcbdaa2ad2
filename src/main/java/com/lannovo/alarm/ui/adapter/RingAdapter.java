/*
 * Lists rings through RingItemView. The item views get the fragment at construction and the Ext
 * object and display type once when created, then position and Ring data on each bind.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.BaseFragment;
import com.lannovo.alarm.ui.view.item.RingItemView;

import java.util.List;

public class RingAdapter extends BaseAdapter {

	/**
	 * Display types passed on to RingItemView.setViewType: normal list or ranking.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_RANK = 1;

	public RingAdapter(Context context, List items, Ext ext, int type, BaseFragment fragment) {
		super(context, items);
		mFragment = fragment;
		mExt = ext;
		mViewType = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RingItemView itemView;
		if (null == convertView) {
			itemView = new RingItemView(getContext(), mFragment);
			itemView.setExt(mExt);
			// The type is fixed per adapter, so a recycled view already carries the right one.
			itemView.setViewType(mViewType);
		} else {
			itemView = (RingItemView) convertView;
		}

		Ring data = (Ring) getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	private int mViewType;
	private Ext mExt;
	private BaseFragment mFragment;
}
