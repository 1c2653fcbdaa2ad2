/*
 * Feeds MePhoto pages to a ViewPager, building a new MePhotoItemView for each page with the fixed
 * item width and edit flag. The returned view itself is the page key.
 */
package com.lannovo.alarm.ui.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.MePhoto;
import com.lannovo.alarm.ui.fragment.BaseFragment;
import com.lannovo.alarm.ui.view.item.MePhotoItemView;

import java.util.List;

public class MePhotoAdapter extends BasePagerAdapter<MePhoto> {

	private BaseFragment mFragment;
	private int mItemWidth;
	private boolean mCanEdit;

	public MePhotoAdapter(BaseFragment fragment, ViewPager viewPager, List<MePhoto> items, int itemWidth, boolean canEdit) {
		super(fragment.getActivity(), viewPager, items);
		this.mFragment = fragment;
		this.mItemWidth = itemWidth;
		this.mCanEdit = canEdit;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// This is the instantiateItem overload that takes a View, and the container is cast to
		// ViewPager.
		MePhoto item = getItem(position);

		MePhotoItemView itemView = new MePhotoItemView(getActivity(), mItemWidth, mCanEdit);
		itemView.setData(position, item);
		((ViewPager) container).addView(itemView, 0);

		// Returning the view makes it the page key that isViewFromObject checks by identity.
		return itemView;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes ViewPager destroy and rebuild all pages on
		// notifyDataSetChanged, so edited photos get redrawn.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
