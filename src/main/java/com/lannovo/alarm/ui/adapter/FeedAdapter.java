/*
 * Lists feed entries through FeedItemView. The adapter's Ext object is applied once, when each
 * view is created, and each Feed item is bound together with its position.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.ui.view.item.FeedItemView;

import java.util.List;

public class FeedAdapter extends BaseAdapter {

	public FeedAdapter(Context context, List items, Ext ext) {
		super(context, items);
		mExt = ext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedItemView itemView;
		if (null == convertView) {
			itemView = new FeedItemView(getContext());
			itemView.setExt(mExt);
		} else {
			itemView = (FeedItemView) convertView;
		}

		// Items must be Feed objects, because the raw base type returns Object and this cast fails
		// otherwise.
		Feed data = (Feed) getItem(position);
		itemView.setData(position, data);

		return itemView;
	}

	private Ext mExt;
}
