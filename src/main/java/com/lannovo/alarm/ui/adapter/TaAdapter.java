/*
 * Lists Ta entries, configuring each newly built TaItemView with the adapter's Ext object and
 * type. Recycled views then only receive position and Ta data.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ta;
import com.lannovo.alarm.ui.view.item.TaItemView;

import java.util.List;

public class TaAdapter extends BaseAdapter {

	public TaAdapter(Context context, List items, Ext ext, int type) {
		super(context, items);
		mExt = ext;
		mType = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TaItemView itemView;
		if (null == convertView) {
			itemView = new TaItemView(getContext());
			itemView.setExt(mExt);
			itemView.setType(mType);
		} else {
			itemView = (TaItemView) convertView;
		}

		// Each item must be a Ta object or this cast from the raw base type fails.
		Ta data = (Ta) getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	private Ext mExt;
	private int mType;
}
