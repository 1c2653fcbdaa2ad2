/*
 * Lists hobby labels as checkable rows. Their check state lives in one string set that the adapter
 * shares with each HobbyItemView it creates, along with the adapter itself. setChecked adds labels
 * to that set, and getChecked exposes the live set to callers.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.ui.view.item.HobbyItemView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HobbyAdapter extends BaseAdapter<String> {

	public HobbyAdapter(Context context, List<String> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HobbyItemView itemView;
		if (null == convertView) {
			itemView = new HobbyItemView(getContext(), mCheckedSet, this);
		} else {
			itemView = (HobbyItemView) convertView;
		}

		String data = getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	/**
	 * Only labels that also appear in items are marked. With items [a, b] and checked [b, c], only
	 * b is added. items must be non-null whenever checkedItems is non-empty, and earlier marks are
	 * never cleared.
	 */
	public void setChecked(List<String> items, String... checkedItems) {
		if (null != checkedItems && checkedItems.length > 0) {

			for (String item : checkedItems) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).equals(item)) {
						mCheckedSet.add(item);
						break;
					}
				}
			}

			notifyDataSetChanged();
		}
	}

	public Set<String> getChecked() {
		return mCheckedSet;
	}

	private Set<String> mCheckedSet = new HashSet<String>();

}
