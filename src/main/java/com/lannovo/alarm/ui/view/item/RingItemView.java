/*
 * Shows one ring as a list row. setData fills the title, the uploader's head image and the like,
 * play, favourite and comment counts from the shared Ext, and setViewType decides whether the rank
 * badge is shown. The click handlers open the uploader's page or photo, the preview, the detail
 * page or the alarm editor, and send a logged-out user to the fragment's login instead. A
 * favourite tap registers an add or remove request with CacheManager, with this view as listener.
 * onCacheSuccess then updates the count and flag held in Ext and the icon, and both callbacks
 * close the loading dialog.
 */
package com.lannovo.alarm.ui.view.item;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Count;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.ui.fragment.BaseFragment;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class RingItemView extends FrameLayout implements OnCacheListener {

    /**
     * Request ids passed to CacheManager.register and handed back in the callbacks, which is how
     * an add result is told apart from a remove result.
     */
    private static final int REQUEST_ADD_FAV = 1;
    private static final int REQUEST_REMOVE_FAV = 2;

    /**
     * Owner fragment; its startLogin() is called when a logged-out user taps comment, favourite or
     * set-alarm.
     */
    private BaseFragment mFragment;

    /**
     * Shared extras with the user map, counts, and like and favourite flags keyed by ring id.
     * setData reads it without a null check, so setExt must be called first; onCacheSuccess writes
     * new favourite counts and flags back into it.
     */
    private Ext mExt;
    /**
     * Ring bound by the last non-null setData; every click handler and cache callback acts on this
     * one.
     */
    private Ring mData;

    private View mTopLabelView;
    private TextView mRankTextView;

    private TextView mTitleTextView;
    private ImageView mHeaderImageView;

    private TextView mLikeCountTextView;
    private TextView mPlayCountTextView;
    private TextView mFavCountTextView;
    private TextView mCommentCountTextView;
    private Button mPlayButton;

    private Dialog mLoadingDialog;

    /**
     * 0 hides the top label and rank badge; 1 makes setData pick a rank background by position.
     */
    private int mViewType;

    public RingItemView(Context context, BaseFragment fragment) {
        super(context);
        mFragment = fragment;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ring_item, this);

        mTopLabelView = findViewById(R.id.top_label);
        mRankTextView = (TextView) findViewById(R.id.rank_txt);
        mTitleTextView = (TextView) findViewById(R.id.title_txt);
        mHeaderImageView = (ImageView) findViewById(R.id.header_img);

        mLikeCountTextView = (TextView) findViewById(R.id.like_count_txt);
        mPlayCountTextView = (TextView) findViewById(R.id.play_count_txt);
        mFavCountTextView = (TextView) findViewById(R.id.fav_txt);
        mCommentCountTextView = (TextView) findViewById(R.id.comment_txt);
        mPlayButton = (Button) findViewById(R.id.play_btn);

        mHeaderImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUser is filled by setData from the Ext user map; with no user there the tap
                // does nothing.
                if (mData.mUser != null) {
                    // On a user info page the tap shows the head image as a one-photo gallery
                    // starting at index 0; anywhere else it opens the uploader's info page.
                    if (v.getContext() instanceof TaUserInfoActivity) {
                        List<UserPhoto> photoList = new ArrayList<UserPhoto>();
                        UserPhoto p = new UserPhoto();
                        p.mUserId = mData.mUser.mUserId;
                        p.mImageResourceName = mData.mUser.mHeadImageName;
                        photoList.add(p);
                        UserGalleryActivity.launch(v.getContext(), 0, photoList);
                    } else {
                        TaUserInfoActivity.launch(v.getContext(), mData.mUserId, mData.mUser);
                    }
                }
            }
        });

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListRingPreviewActivity.launch(v.getContext(), mData);
            }
        });

        findViewById(R.id.comment_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Account.getInstance(getContext()).isLogin()) {
                    mFragment.startLogin();
                } else {
                    RingDetailActivity.launch(getContext(), mData, mExt);
                }
            }
        });

        findViewById(R.id.fav_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Account.getInstance(getContext()).isLogin()) {
                    mFragment.startLogin();
                } else if (mExt.isFav(mData.mRingId)) {
                    removeFav();
                } else {
                    addFav();
                }
            }
        });

        findViewById(R.id.set_alarms_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Account.getInstance(getContext()).isLogin()) {
                    mFragment.startLogin();
                } else {
                    AddAlarmActivity.launch(v.getContext(), mData);
                }
            }
        });
    }

    public void setExt(Ext ext) {
        mExt = ext;
    }

    /**
     * Type 0 hides the top label and rank badge at once; any other type leaves their visibility as
     * it is here.
     */
    public void setViewType(int type) {
        mViewType = type;
        if (mViewType == 0) {
            mTopLabelView.setVisibility(GONE);
            mRankTextView.setVisibility(GONE);
        }
    }

    /**
     * A null ring is ignored and the row keeps its previous content. Every count falls back to 0
     * when Ext has no Count, which then shows the plain labels below.
     */
    public void setData(int position, Ring data) {
        if (data == null) {
            return;
        }
        mData = data;
        // Stored on the ring so the header click handler can reach the uploader.
        mData.mUser = mExt.mUserMap.get(mData.mUserId);
        // Defaults kept when the uploader is not in the user map.
        String userHeadUrl = "";
        String userId = null;
        User user = mExt.mUserMap.get(mData.mUserId);
        if (user != null) {
            userHeadUrl = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
            userId = user.mUserId;
        }
        ImageLoaderHelper.displayUserHeadImage(userId, userHeadUrl, mHeaderImageView, null);

        mTitleTextView.setText(mData.mTitle);

        int likeCount = 0;
        int commentCount = 0;
        int favCount = 0;
        int playCount = 0;

        Count count = mExt.mCount;
        if (count != null) {
            likeCount = count.getLikeCount(data.mRingId);
            commentCount = count.getCommentCount(data.mRingId);
            favCount = count.getFavCount(data.mRingId);
            playCount = count.getPlayCount(data.mRingId);
        }

        // A zero or negative count shows a text label instead of a number; like and play counts
        // use the R.string.ci format, favourite and comment counts show the bare number.
        if (likeCount <= 0) {
            mLikeCountTextView.setText("心动");
        } else {
            mLikeCountTextView.setText(getResources().getString(R.string.ci, likeCount));
        }
        changeLike(mExt.isLike(mData.mRingId));

        mPlayCountTextView.setText(getResources().getString(R.string.ci, playCount));

        if (favCount <= 0) {
            mFavCountTextView.setText("收藏");
        } else {
            mFavCountTextView.setText(String.valueOf(favCount));
        }
        changeFav(mExt.isFav(mData.mRingId));

        if (commentCount <= 0) {
            mCommentCountTextView.setText("评论");
        } else {
            mCommentCountTextView.setText(String.valueOf(commentCount));
        }

        // Resource type "V" gets the video play icon; any other type gets the audio one.
        if (StringUtil.equals(mData.mResourceType, "V")) {
            mPlayButton.setBackgroundResource(R.drawable.btn_list_video_play_normal);
        } else {
            mPlayButton.setBackgroundResource(R.drawable.btn_list_radio_play_normal);
        }

        // Ranking rows: positions 0, 1 and 2 get their own badge backgrounds and only position 0
        // shows the top label; position 5, for example, gets rank_bg_4.
        if (mViewType == 1) {
            if (0 == position) {
                mTopLabelView.setVisibility(VISIBLE);
                mRankTextView.setBackgroundResource(R.drawable.rank_bg_1);
            } else if (1 == position) {
                mTopLabelView.setVisibility(GONE);
                mRankTextView.setBackgroundResource(R.drawable.rank_bg_2);
            } else if (2 == position) {
                mTopLabelView.setVisibility(GONE);
                mRankTextView.setBackgroundResource(R.drawable.rank_bg_3);
            } else {
                mTopLabelView.setVisibility(GONE);
                mRankTextView.setBackgroundResource(R.drawable.rank_bg_4);
            }
        }

        // The badge number is 1-based: position 0 shows "1", position 5 shows "6".
        mRankTextView.setText(String.valueOf(position + 1));
    }

    /**
     * Favourited gets the focused icon and import_o color, otherwise the normal icon and
     * text_second color; the count text is left alone.
     */
    private void changeFav(boolean isFav) {
        if (isFav) {
            mFavCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav_focused, 0, 0, 0);
            mFavCountTextView.setTextColor(getResources().getColor(R.color.import_o));
        } else {
            mFavCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav_normal, 0, 0, 0);
            mFavCountTextView.setTextColor(getResources().getColor(R.color.text_second));
        }
    }

    /**
     * Only swaps the icon; the state comes from Ext in setData, and nothing in this view toggles
     * it.
     */
    private void changeLike(boolean isLike) {
        if (isLike) {
            mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_focused, 0, 0, 0);
        } else {
            mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_normal, 0, 0, 0);
        }
    }

    /**
     * Shows a loading dialog, then registers the add request; the result arrives in onCacheSuccess
     * or onCacheFailed under REQUEST_ADD_FAV. If the dialog cannot be created or shown, the error
     * is swallowed and the request is still sent.
     */
    private void addFav() {
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
            mLoadingDialog.show();
        } catch (Exception e) {
        }
        RequestInfo requestInfo = ApiRequest.getRingAddFavRequest(mData.mRingId);
        CacheManager.getInstance(getContext()).register(REQUEST_ADD_FAV, requestInfo, this);
    }

    /**
     * Same flow as addFav, with the remove request and REQUEST_REMOVE_FAV.
     */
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
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        // mLoadingDialog may be null if creating it failed; the catch lets the rest of the
        // callback run.
        try {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } catch (Exception e) {
        }
        if (requestId == REQUEST_ADD_FAV) {
            if (mExt.mCount != null) {
                // Shows the value Count returns after the bump, e.g. 3 becomes 4 and "4" is shown;
                // with no Count only the flag and icon change.
                int count = mExt.mCount.increaseFavCount(mData.mRingId);
                mFavCountTextView.setText(String.valueOf(count));
            }
            mExt.setIsFav(mData.mRingId, true);
            changeFav(true);
        } else if (requestId == REQUEST_REMOVE_FAV) {
            if (mExt.mCount != null) {
                int count = mExt.mCount.decreaseFavCount(mData.mRingId);
                // Dropping to 0, e.g. from 1, brings back the text label that setData uses for an
                // empty count.
                if (count <= 0) {
                    mFavCountTextView.setText("收藏");
                } else {
                    mFavCountTextView.setText(String.valueOf(count));
                }
            }
            mExt.setIsFav(mData.mRingId, false);
            changeFav(false);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        try {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } catch (Exception e) {
        }
        // Only a toast: flags, counts and icon stay as they were, so the next tap retries the same
        // direction.
        if (requestId == REQUEST_ADD_FAV) {
            UIHelper.shortToast(getContext(), R.string.toast_add_fav_failure);
        } else if (requestId == REQUEST_REMOVE_FAV) {
            UIHelper.shortToast(getContext(), R.string.toast_remove_fav_failure);
        }
    }
}
