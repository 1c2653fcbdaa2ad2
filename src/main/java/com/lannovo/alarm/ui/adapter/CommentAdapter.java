/*
 * Lists comments, building a CommentItemView for each row or reusing a recycled one, then passing
 * it the Comment at that position.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.ui.view.item.CommentItemView;

import java.util.List;

public class CommentAdapter extends BaseAdapter<Comment> {

	public CommentAdapter(Context context, List items, Ext ext) {
		super(context, items);
		mExt = ext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentItemView itemView;
		if (null == convertView) {
			itemView = new CommentItemView(getContext());
		} else {
			itemView = (CommentItemView) convertView;
		}
		
		Comment data = getItem(position);
		// Unlike the other item views here, this one receives only the data and no position.
		itemView.setData(data);
		
		return itemView;
	}

	private Ext mExt;
}
