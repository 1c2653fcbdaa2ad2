/*
 * Lists users through UserItemView. The adapter's Ext object and view type are set once, when each
 * view is created, and the User item and its position are bound on every call.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.view.item.UserItemView;

import java.util.List;

public class UserAdapter extends BaseAdapter {

	public UserAdapter(Context context, List items, Ext ext, int viewType) {
		super(context, items);
		mExt = ext;
		mViewType = viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserItemView itemView;
		if (null == convertView) {
			itemView = new UserItemView(getContext());
			itemView.setExt(mExt);
			// The view type never changes after construction, so setting it only on new views
			// keeps recycled rows consistent.
			itemView.setViewType(mViewType);
		} else {
			itemView = (UserItemView) convertView;
		}

		User data = (User) getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	private int mViewType;
	private Ext mExt;
}
