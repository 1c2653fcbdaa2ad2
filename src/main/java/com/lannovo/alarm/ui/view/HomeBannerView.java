/*
 * Shows an auto-advancing banner strip in a Gallery. Its adapter reports Integer.MAX_VALUE items
 * and maps each position modulo the real list size, so it can keep scrolling forward. The list
 * starts with one placeholder banner (id -1) that shows a default drawable. start() requests the
 * real banners through CacheManager. A successful reply replaces the list, jumps deep into the
 * virtual range and starts a handler loop that moves one item every RUN_DURATION ms. stop()
 * removes the pending message, and tapping a banner opens its URL in WebviewActivity.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.HomeBanner;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.ui.activity.WebviewActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeBannerView extends LinearLayout implements OnCacheListener {
	private Gallery mGallery;
	private BannerAdapter mAdapter;
	private List<HomeBanner> mItems;
	private static final long RUN_DURATION = 3000;
	/**
	 * Every message, whatever its what value, advances the selection by one and re-posts itself,
	 * so a single message keeps the loop alive until stop() removes it.
	 */
	private SafeHandler mBannerHandler = new SafeHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			mGallery.setSelection(mGallery.getSelectedItemPosition() + 1, true);
			msg.getTarget().sendEmptyMessageDelayed(0, RUN_DURATION);
		}
	};

	public HomeBannerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mGallery = new Gallery(getContext());
		mGallery.setFadingEdgeLength(0);
		mGallery.setPadding(0, 0, 0, 0);
		mGallery.setSpacing(0);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the virtual position back to a real index. With 3 banners, position 3005
				// becomes 3005 % 3 = 2.
				int pos = position % ((BannerAdapter) parent.getAdapter()).getItemCount();
				HomeBanner item = mItems.get(pos);
				WebviewActivity.launch(getContext(), "", item.mUrl);
			}
		});
		addView(mGallery, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mItems = new ArrayList<HomeBanner>();
		HomeBanner defaultBanner = new HomeBanner();
		defaultBanner.mId = -1;
		// The placeholder keeps the list non-empty, since getView divides by its size and modulo
		// by zero throws. The list is replaced only by a non-empty result, so it never becomes
		// empty.
		mItems.add(defaultBanner);
		mAdapter = new BannerAdapter(getContext(), mItems);
		mGallery.setAdapter(mAdapter);
	}

	public void start() {
		String userId = null;
		if (Account.getInstance(getContext()).isLogin()) {
			userId = Account.getInstance(getContext()).getUid();
		}
		// userId stays null when logged out. The request code -1 is never checked in the
		// callbacks.
		CacheManager.getInstance(getContext()).register(-1, ApiRequest.getHomeBannerRequest(userId), this);
	}

	public void stop() {
		if (mBannerHandler != null) {
			mBannerHandler.removeMessages(0);
		}
	}

	public void hide() {
		mGallery.setVisibility(GONE);
	}

	public void show() {
		mGallery.setVisibility(VISIBLE);
	}

	@Override
	public void onCacheSuccess(int type, RequestInfo requestInfo, Object result) {
		ItemList<HomeBanner> items = ApiResponse.getHomeBannerList((String) result);
		if (items != null && items.result != null && items.result.dataItems != null && items.result.dataItems.size() > 0) {
			mItems.clear();
			mItems.addAll(items.result.dataItems);
			// The start is a multiple of the list size, so it maps to index 0 with room to move
			// both ways. For example, 5 banners gives 5000, and 5000 % 5 = 0.
			mGallery.setSelection(mItems.size() * 1000);
			mAdapter.notifyDataSetChanged();
			show();
			// Starts the auto-advance loop; without it the banner stays still.
			mBannerHandler.sendEmptyMessageDelayed(0, RUN_DURATION);
		}
	}

	@Override
	public void onCacheFailed(int type, RequestInfo requestInfo, CacheException ce) {
	}

	class BannerAdapter extends BaseAdapter<HomeBanner> {
		/**
		 * Same list instance as the outer mItems, so the outer clear and addAll are seen here once
		 * notifyDataSetChanged runs.
		 */
		private List<HomeBanner> mItems;
		private Drawable mDefaultDrawable;
		private int mScreenWidth;
		private Gallery.LayoutParams mLayoutParams;

		public BannerAdapter(Context context, List<HomeBanner> items) {
			super(context, items);
			mItems = items;
			Resources resources = context.getResources();
			Drawable drawable = resources.getDrawable(R.drawable.home_banner_default);
			mDefaultDrawable = drawable;
			Rect screenRect = DeviceUtil.getScreenRect(context);
			// Takes the smaller screen dimension as the width and scales the height to the default
			// drawable's aspect ratio. With a 1080 width and a 720×240 drawable, the scale is 1.5
			// and the height is 360.
			mScreenWidth = Math.min(screenRect.right, screenRect.bottom);
			float scale = (float) mScreenWidth / (float) drawable.getIntrinsicWidth();
			int height = (int) (drawable.getIntrinsicHeight() * scale);
			mLayoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, height);
		}

		public int getItemCount() {
			return mItems.size();
		}

		@Override
		public int getCount() {
			// A virtual count so the Gallery can scroll forward without reaching an end; real
			// indices come from the modulo in getView.
			return Integer.MAX_VALUE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BannerItemView itemView = null;
			if (convertView == null) {
				itemView = new BannerItemView(getContext());
				itemView.setLayoutParams(mLayoutParams);
			} else {
				itemView = (BannerItemView) convertView;
			}
			HomeBanner item = getItem(position % getItemCount());
			itemView.setData(item, getDefaultDrawable());
			return itemView;
		}

		public Drawable getDefaultDrawable() {
			return mDefaultDrawable;
		}
	}

	class BannerItemView extends FrameLayout {
		private HomeBanner mData;
		private ImageView mImageview;

		public BannerItemView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.home_banner_item, this);
			mImageview = (ImageView) findViewById(R.id.image);
		}

		public void setData(HomeBanner data, Drawable defaultIcon) {
			mData = data;
			// Id -1 marks the placeholder, which uses the bundled drawable instead of loading an
			// image URL.
			if (mData.mId == -1) {
				mImageview.setImageDrawable(defaultIcon);
			} else {
				String url = UrlHelper.getHomeBannerImageUrl(mData.mImageName);
				ImageLoaderHelper.displayHomeBannerImage(url, mImageview, null);
			}
		}
	}
}
