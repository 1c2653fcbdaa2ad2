/*
 * Lists ring entries, with each row drawn by an AlarmRingItemView that gets the adapter's Ext
 * object once, when the view is first created. Recycled views keep that Ext and only receive fresh
 * position and Ring data.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.view.item.AlarmRingItemView;

import java.util.List;

public class AlarmRingAdapter extends BaseAdapter {

	public AlarmRingAdapter(Context context, List items, Ext ext, int type) {
		super(context, items);
		mExt = ext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AlarmRingItemView itemView;
		if (null == convertView) {
			itemView = new AlarmRingItemView(getContext());
			// Ext is set only on newly built views, which is enough because every view this
			// adapter creates gets the same mExt.
			itemView.setExt(mExt);
		} else {
			itemView = (AlarmRingItemView) convertView;
		}

		// The raw base type returns Object, so each item must be a Ring or this cast fails.
		Ring data = (Ring) getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	private Ext mExt;
}
