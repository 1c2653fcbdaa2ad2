/*
 * Feeds a ViewPager with one UserGalleryItemView per photo: setImageList stores the list,
 * instantiateItem builds and adds a view whose image URL comes from the photo's resource name, and
 * destroyItem removes it. Each page view also serves as its own key object.
 */
package com.lannovo.alarm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.view.item.UserGalleryItemView;
import com.lannovo.alarm.util.UrlHelper;

import java.util.List;

/**
 * One full-screen page per photo of the list given to setImageList.
 */
public class UserGalleryAdapter extends PagerAdapter {

    private Context mContext;
    private List<UserPhoto> mImageList;

    /**
     * The context must be the hosting activity; a page tap closes it.
     */
    public UserGalleryAdapter(Context activity) {
        mContext = activity;
    }

    /**
     * This only stores the reference; the pager shows a new list after notifyDataSetChanged.
     */
    public void setImageList(List<UserPhoto> list) {
        mImageList = list;
    }

    @Override
    public int getCount() {
        return mImageList == null ? 0 : mImageList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The context is cast to Activity here, so a context that is not an activity fails when
        // the first page is built.
        UserGalleryItemView itemView = new UserGalleryItemView(mContext, (Activity) mContext);
        itemView.setData(position, UrlHelper.getImageUrl(mImageList.get(position).mImageResourceName));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a deleted photo's page goes away.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
