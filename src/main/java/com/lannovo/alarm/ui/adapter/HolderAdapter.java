/*
 * Supplies a list with no rows: getCount always returns 0, so the list never asks for item views.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.ui.view.HolderView;

import java.util.List;

public class HolderAdapter extends BaseAdapter {

	public HolderAdapter(Context context, List items, Ext ext) {
		super(context, items);
		mExt = ext;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new HolderView is built on every call and convertView is ignored.
		return new HolderView(getContext());
	}

	private Ext mExt;
}
