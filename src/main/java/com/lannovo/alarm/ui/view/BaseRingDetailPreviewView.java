/*
 * Shows a ring's detail screen, downloads its sound and adds favorite and share actions on top,
 * with the layout and playback left to subclasses. setData starts the download, and the download
 * callback swaps the loading view for the content views and passes the sound Uri to the subclass's
 * play. The favorite and share buttons send requests through CacheManager, each tagged with its
 * own request code. Replies come back to onCacheSuccess or onCacheFailed, which dismiss the shared
 * loading dialog and then act on the code. Both buttons do nothing until setData has set mData and
 * mExt.
 */
package com.lannovo.alarm.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.DownloadRingBusiness;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.share.DefaultShareView;
import com.lannovo.alarm.share.ShareContent;
import com.lannovo.alarm.share.ShareListener;
import com.lannovo.alarm.share.SharePlatform;
import com.lannovo.alarm.share.ShareView;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

public abstract class BaseRingDetailPreviewView extends RelativeLayout implements OnCacheListener {
	/**
	 * Request codes passed to CacheManager.register; the cache callbacks use them to tell
	 * favorite-add, favorite-remove and share-URL replies apart.
	 */
	private static final int REQUEST_ADD_FAV = 1;
	private static final int REQUEST_REMOVE_FAV = 2;
	private static final int REQUEST_SHARE_URL = 3;
	protected Ring mData;
	protected DownloadRingBusiness mDownloadRingBusiness;
	protected LoadingView mLoadingView;
	protected boolean mDataLoaded;
	protected TextView mDateTextView;
	protected Handler mBaseHandler = new Handler();
	protected Button mFavButton;
	protected Ext mExt;
	protected ShareView mShareView;
	/**
	 * One dialog slot shared by all three requests: each click overwrites it, and whichever
	 * callback arrives first dismisses and clears it.
	 */
	private Dialog mLoadingDialog;
	protected boolean mOnStop;

	public BaseRingDetailPreviewView(Context context) {
		super(context);
		init();
	}

	public void onStop() {
		mOnStop = true;
		stop();
	}
	
	public void onStart() {
        mOnStop = false;
	}

	private void init() {
		// Runs from the constructor, so getLayoutResId and setupViews execute before the
		// subclass's own field initializers. The layout must contain fav_btn and share_btn,
		// because both lookups are dereferenced at once.
		LayoutInflater.from(getContext()).inflate(getLayoutResId(), this);
		mFavButton = (Button) findViewById(R.id.fav_btn);
		mFavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mExt is null until setData, so earlier clicks are ignored; otherwise the current
				// favorite flag picks whether this click removes or adds.
				if (mExt != null) {
					if (mExt.isFav(mData.mRingId)) {
						removeFav();
					} else {
						addFav();
					}
				}
			}
		});
		findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData != null) {
					// A failure to build or show the dialog is swallowed, so the share-URL request
					// is still registered.
					try {
						mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
						mLoadingDialog.show();
					} catch (Exception e) {
					}
					RequestInfo requestInfo = ApiRequest.getShareUrlRequest(mData.mRingId);
					CacheManager.getInstance(getContext()).register(REQUEST_SHARE_URL, requestInfo, BaseRingDetailPreviewView.this);
				}
			}
		});
		mLoadingView = (LoadingView) this.findViewById(R.id.loading_view);
		mDateTextView = (TextView) findViewById(R.id.date_txt);
		// The cast needs the view's Context to be an Activity; any other Context throws
		// ClassCastException here, during construction.
		mShareView = new DefaultShareView((Activity) getContext());
		mShareView.setShareListener(new ShareListener() {
			@Override
			public void onSuccess(SharePlatform platform) {
			}

			@Override
			public void onFailure(SharePlatform platform, int errCode, String errMsg) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onShareBefore(Context context, SharePlatform platform, ShareContent content) {
				// For the first two platforms the fixed tag is put in front of the existing
				// content. For the two Weixin platforms the content is replaced by the title, CRLF
				// and the tag, which drops the link text built in onCacheSuccess; the link still
				// travels through setLinkUrl.
				if (platform == SharePlatform.SinaWeibo || platform == SharePlatform.QQ) {
					String shareText = "【心动闹钟铃声分享】" + content.getContent();
					content.setContent(shareText);
				} else if (platform == SharePlatform.Weixin || platform == SharePlatform.WeixinPengyouquan) {
					String shareText = content.getTitle() + "\r\n" + "【心动闹钟铃声分享】";
					content.setContent(shareText);
				}
			}
		});
		setupViews();
	}

	public void setData(Ring data, Ext ext) {
		mData = data;
		mExt = ext;
		// The file URL is built from the ring's resource name and type, and the ring itself is
		// handed over as well.
		mDownloadRingBusiness = new DownloadRingBusiness(mData.mRingId, mData.mTitle, UrlHelper.getRingFileUrl(mData.mResourceName, mData.mResourceType), mData);
		mDownloadRingBusiness.setOnDownloadListener(new DownloadRingBusiness.OnDownloadListener() {
			@Override
			public void onComplete(String ringId, Uri resourceUri) {
				// A failed download (empty id or null Uri) still reveals the content views, but
				// mDataLoaded stays false and nothing is played.
				if (!StringUtil.isEmpty(ringId) && resourceUri != null) {
					changeContentViewStatus(true);
					mDataLoaded = true;
					play(resourceUri);
				} else {
					changeContentViewStatus(true);
				}
			}
		});
		mDownloadRingBusiness.download();
		// mTime is in seconds and is scaled to milliseconds. The 1000L makes the product a long:
		// 1,500,000,000 × 1000 would overflow an int.
		mDateTextView.setText(DateUtil.format(data.mTime * 1000L, "yyyy-MM-dd"));
		// mExt is dereferenced here without a check, so setData needs a non-null ext.
		if (mExt.isFav(mData.mRingId)) {
			mFavButton.setBackgroundResource(R.drawable.btn_detail_fav);
		} else {
			mFavButton.setBackgroundResource(R.drawable.btn_detail_unfav);
		}
	}

	/**
	 * Mirrors changeLoadingViewStatus: changeContentViewStatus(x) has the same effect as
	 * changeLoadingViewStatus(!x).
	 */
	protected void changeContentViewStatus(boolean loaded) {
		if (loaded) {
			changeViewState(View.VISIBLE, getContentViews());
			changeViewState(View.GONE, mLoadingView);
		} else {
			changeViewState(View.GONE, getContentViews());
			changeViewState(View.VISIBLE, mLoadingView);
		}
	}

	protected void changeLoadingViewStatus(boolean loading) {
		if (loading) {
			changeViewState(View.VISIBLE, mLoadingView);
			changeViewState(View.GONE, getContentViews());
		} else {
			changeViewState(View.GONE, mLoadingView);
			changeViewState(View.VISIBLE, getContentViews());
		}
	}

	/**
	 * A null array or null entries are skipped, so getContentViews may return null or leave gaps.
	 */
	public void changeViewState(int visibility, View... views) {
		if (views == null) {
			return;
		}
		for (View v : views) {
			if (v != null) {
				v.setVisibility(visibility);
			}
		}
	}

	protected abstract void setupViews();

	protected abstract View[] getContentViews();

	protected abstract void play(Uri soundUri);

	protected abstract void stop();

	protected abstract int getLayoutResId();

	/**
	 * Releases only the download helper; stopping playback is left to onStop.
	 */
	public void onDestroy() {
		if (mDownloadRingBusiness != null) {
			mDownloadRingBusiness.destroy();
		}
	}

	private void addFav() {
		try {
			mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
			mLoadingDialog.show();
		} catch (Exception e) {
		}
		RequestInfo requestInfo = ApiRequest.getRingAddFavRequest(mData.mRingId);
		CacheManager.getInstance(getContext()).register(REQUEST_ADD_FAV, requestInfo, this);
	}

	private void removeFav() {
		try {
			mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
			mLoadingDialog.show();
		} catch (Exception e) {
		}
		RequestInfo requestInfo = ApiRequest.getRingRemoveFavRequest(mData.mRingId);
		CacheManager.getInstance(getContext()).register(REQUEST_REMOVE_FAV, requestInfo, this);
	}

	@Override
	public void onCacheSuccess(int type, RequestInfo requestInfo, Object result) {
		try {
			// The catch also covers a dialog that is null because creating it failed.
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		} catch (Exception e) {
		}
		if (type == REQUEST_ADD_FAV) {
			// The favorite count is adjusted only when mCount exists, but the favorite flag,
			// button image and toast are always updated.
			if (mExt.mCount != null) {
				mExt.mCount.increaseFavCount(mData.mRingId);
			}
			mExt.setIsFav(mData.mRingId, true);
			mFavButton.setBackgroundResource(R.drawable.btn_detail_fav);
			UIHelper.shortToast(getContext(), R.string.toast_add_fav_success);
		} else if (type == REQUEST_REMOVE_FAV) {
			if (mExt.mCount != null) {
				mExt.mCount.decreaseFavCount(mData.mRingId);
			}
			mExt.setIsFav(mData.mRingId, false);
			mFavButton.setBackgroundResource(R.drawable.btn_detail_unfav);
			UIHelper.shortToast(getContext(), R.string.toast_remove_fav_success);
		} else if (type == REQUEST_SHARE_URL) {
			// The raw response string is parsed into an Item; an empty result gives the failure
			// toast and no share sheet.
			Item<String> item = ApiResponse.getShareUrlList((String) result);
			if (item == null || StringUtil.isEmpty(item.result)) {
				UIHelper.shortToast(getContext(), R.string.toast_share_failure);
				return;
			}
			try {
				ShareContent shareContent = new ShareContent();
				shareContent.setTitle(mData.mTitle);
				// The content is the title, CRLF and the full link. The listener set in init may
				// rewrite it per platform before it is sent.
				String content = mData.mTitle + "\r\n" + "http://share.example" + item.result;
				shareContent.setContent(content);
				shareContent.setLinkUrl("http://share.example" + item.result);
				shareContent.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
				mShareView.show(shareContent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCacheFailed(int type, RequestInfo requestInfo, CacheException ce) {
		try {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		} catch (Exception e) {
		}
		// Failures only show a toast; the favorite flag and button image keep their previous
		// state.
		if (type == REQUEST_ADD_FAV) {
			UIHelper.shortToast(getContext(), R.string.toast_add_fav_failure);
		} else if (type == REQUEST_REMOVE_FAV) {
			UIHelper.shortToast(getContext(), R.string.toast_remove_fav_failure);
		} else if (type == REQUEST_SHARE_URL) {
			UIHelper.shortToast(getContext(), R.string.toast_share_failure);
		}
	}
}
