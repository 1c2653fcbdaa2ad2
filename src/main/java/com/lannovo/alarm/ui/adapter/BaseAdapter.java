/*
 * Base for list adapters that keep a context and the item list reference exactly as passed.
 * getCount treats a null list as empty, and getItemId returns the position itself, so ids follow
 * positions rather than items.
 */
package com.lannovo.alarm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.List;

/**
 * 列表Adapter基类，数据保存在mItems中（可为null）。
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	private Context mContext;

	protected List<T> mItems;

	public BaseAdapter(Context context, List<T> items) {
		mContext = context;
		mItems = items;
	}

	public Context getContext() {
		return mContext;
	}

	protected LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
