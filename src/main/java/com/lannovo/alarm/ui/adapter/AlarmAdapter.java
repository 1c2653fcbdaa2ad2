/*
 * Shows alarms in a list by joining two lists, local alarms first and history entries after them,
 * into one run of positions. getCount and getItem both read those two lists rather than the base
 * item list, which is passed to the superclass as null. getView builds or reuses an AlarmItemView
 * and hands it the alarm at that position. The snooze id set is shared by reference with every
 * item view the adapter creates.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.model.AlarmHistory;
import com.lannovo.alarm.ui.view.item.AlarmItemView;

import java.util.List;
import java.util.Set;

public class AlarmAdapter extends BaseAdapter<Alarm> {

	private List<Alarm> mLocalItems;
	private List<AlarmHistory> mHistoryItems;
	private Set<String> mSnoozeIdSet;

	public AlarmAdapter(Context context, List<Alarm> localItems, List<AlarmHistory> historyItems, Set<String> snoozeIdSet) {
		super(context, null);
		this.mLocalItems = localItems;
		this.mHistoryItems = historyItems;
		this.mSnoozeIdSet = snoozeIdSet;
	}

	/**
	 * Either list may be null and then counts as empty, so 3 local and 2 history entries give 5
	 * rows.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (null != mLocalItems) {
			count += mLocalItems.size();
		}
		if (null != mHistoryItems) {
			count += mHistoryItems.size();
		}
		return count;
	}

	@Override
	public Alarm getItem(int position) {
		if (null != mLocalItems) {
			if (position < mLocalItems.size()) {
				return mLocalItems.get(position);
			}
			position -= mLocalItems.size(); // 从历史数据开始计算
		}

		if (null != mHistoryItems) {
			if (position < mHistoryItems.size()) {
				return mHistoryItems.get(position);
			}
		}
		// Reached when the position lies past both lists, or when the history list is null.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmItemView itemView;
		if (null == convertView) {
			itemView = new AlarmItemView(getContext(), mSnoozeIdSet);
		} else {
			itemView = (AlarmItemView) convertView;
		}

		Alarm data = getItem(position);
		itemView.setData(position, data);
		return itemView;
	}

}
