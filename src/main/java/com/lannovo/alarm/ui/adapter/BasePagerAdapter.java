/*
 * Base for pager adapters that keeps the context, the ViewPager and the item list for subclasses;
 * a null list counts as zero pages.
 */
package com.lannovo.alarm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * ViewPager Adapter基类，数据保存在mItems中（可为null）。
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {

	private Context mContext;

	protected ViewPager mViewPager;

	protected List<T> mItems;

	public BasePagerAdapter(Context context, ViewPager viewPager, List<T> items) {
		mContext = context;
		mViewPager = viewPager;
		mItems = items;
	}

	/**
	 * The context given to the constructor must be an Activity, because it is cast here.
	 */
	public Activity getActivity() {
		return (Activity) mContext;
	}

	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}
}
