/*
 * Lists weekday labels with check state kept in one set of label strings owned by the adapter. The
 * constructor fills the set with the starting checked labels. Each new item view receives both the
 * set and this adapter. setChecked adds more labels and refreshes the list, and getChecked returns
 * the same live set.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.ui.view.item.AlarmWeekRepeatItemView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmWeekRepeatAdapter extends BaseAdapter<String> {

	/**
	 * mCheckedSet's initializer runs after super() and before this body, so the set already exists
	 * when the loop fills it.
	 */
	public AlarmWeekRepeatAdapter(Context context, List<String> items, List<String> checkedItems) {
		super(context, items);

		if(null != checkedItems) {
			for(String item : checkedItems) {
				mCheckedSet.add(item);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmWeekRepeatItemView itemView;
		if (null == convertView) {
			// The view gets the shared set itself, not a copy, so every row reads the same check
			// state.
			itemView = new AlarmWeekRepeatItemView(getContext(), mCheckedSet, this);
		} else {
			itemView = (AlarmWeekRepeatItemView) convertView;
		}

		String data = getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	/**
	 * Labels are only added and never removed. A null or empty list changes nothing and skips the
	 * refresh.
	 */
	public void setChecked(List<String> checkedItems) {
		if (null != checkedItems && checkedItems.size() > 0) {
			for (String item : checkedItems) {
				mCheckedSet.add(item);
			}

			notifyDataSetChanged();
		}

	}

	/**
	 * Returns the live set, so later changes to it show up in what callers hold.
	 */
	public Set<String> getChecked() {
		return mCheckedSet;
	}

	private Set<String> mCheckedSet = new HashSet<String>();
}
