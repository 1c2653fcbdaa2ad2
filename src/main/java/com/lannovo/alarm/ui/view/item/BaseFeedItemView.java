/*
 * Binds one feed entry (author, title, counts, relation icon, distance, time) and handles its
 * favourite toggle and cover tap; subclasses supply the layout and extra wiring through the two
 * abstract hooks called during construction. setExt must provide the shared Ext before setData,
 * which reads counts and like and favourite flags from it. Tapping the favourite count shows a
 * loading dialog and registers an add or remove request with CacheManager. The result comes back
 * through the OnCacheListener callbacks, which update the Ext and the label together.
 */
package com.lannovo.alarm.ui.view.item;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.activity.BaseActivity;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for feed item views based on {@link com.lannovo.alarm.model.Feed}.
 */
public abstract class BaseFeedItemView extends FrameLayout implements OnCacheListener {

    /**
     * Request ids passed to CacheManager and matched in the callbacks to tell an add from a
     * remove.
     */
    private static final int REQUEST_ADD_FAV = 1;
    protected View mCountRootView;
    private static final int REQUEST_REMOVE_FAV = 2;

    protected ImageView mHeadImageView;

    protected TextView mUserNickTextView;

    protected ImageView mLikeTypeImageView;

    protected TextView mActionTextView;

    protected TextView mTitleTextView;
    protected TextView mLikeCountTextView;
    protected TextView mPhotoVisitCountTextView;
    protected TextView mPlayCountTextView;
    protected TextView mFavCountTextView;
    protected TextView mCommentCountTextView;
    protected TextView mDistanceTextView;

    protected View mSetAlarmButton;

    protected ImageView mCoverImageView;
    protected ImageView mPlayImageView;
    protected TextView mTimeTextView;
    /**
     * Feed currently bound; click handlers and cache callbacks read it when they run, so they act
     * on whatever feed the view shows at that moment.
     */
    protected Feed mData;
    /**
     * Shared side data for the list: users, counts and like/favourite flags per feed id; must be
     * set before setData or any favourite click.
     */
    protected Ext mExt;

    private Dialog mLoadingDialog;

    public BaseFeedItemView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from the constructor, so getLayoutResId and setupViews execute before any subclass
     * field initializers, and overrides must not depend on subclass fields. The layout must
     * contain fav_count_txt and cover_image, because listeners are attached to them directly.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(getLayoutResId(), this);
        mHeadImageView = (ImageView) findViewById(R.id.head_image);
        mUserNickTextView = (TextView) findViewById(R.id.user_nick_text);
        mLikeTypeImageView = (ImageView) findViewById(R.id.like_type_image);
        mActionTextView = (TextView) findViewById(R.id.action_text);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mLikeCountTextView = (TextView) findViewById(R.id.like_count_txt);
        mPhotoVisitCountTextView = (TextView) findViewById(R.id.photo_visit_count_txt);
        mCountRootView = findViewById(R.id.count_root);
        mPlayCountTextView = (TextView) findViewById(R.id.play_count_txt);
        mFavCountTextView = (TextView) findViewById(R.id.fav_count_txt);
        mFavCountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged-out users are sent to login instead of a request; the cast requires this
                // view to live inside a BaseActivity.
                if (!Account.getInstance(getContext()).isLogin()) {
                    ((BaseActivity) v.getContext()).startLogin();
                } else if (mExt.isFav(mData.mFeedId)) {
                    removeFav();
                } else {
                    addFav();
                }
            }
        });
        mCommentCountTextView = (TextView) findViewById(R.id.comment_count_txt);
        mDistanceTextView = (TextView) findViewById(R.id.distance_txt);
        mSetAlarmButton = findViewById(R.id.set_alarms_btn);
        mCoverImageView = (ImageView) findViewById(R.id.cover_image);
        mPlayImageView = (ImageView) findViewById(R.id.play_image);
        mTimeTextView = (TextView) findViewById(R.id.time_text);
        mCoverImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // "P" marks a picture feed, everything else is a ring
                if (StringUtil.equals(mData.mType, "P")) {
                    // The gallery gets a one-item list built from this feed's resource name, user
                    // id and id, opened at index 0.
                    List<UserPhoto> photoList = new ArrayList<UserPhoto>();
                    UserPhoto photo = new UserPhoto();
                    photo.mImageResourceName = mData.mResourceName;
                    photo.mUserId = mData.mUserId;
                    photo.mId = mData.mId;
                    photoList.add(photo);
                    UserGalleryActivity.launch(v.getContext(), 0, photoList);
                } else {
                    ListRingPreviewActivity.launch(getContext(), mData.getRing());
                }
            }
        });
        setupViews();
    }

    public void setExt(Ext ext) {
        mExt = ext;
    }

    /**
     * A null feed is ignored and leaves the previous binding in place; if no user is found, only
     * mData changes and every view keeps its old content.
     */
    public void setData(int position, Feed data) {
        if (data == null) {
            return;
        }
        mData = data;
        // The user looked up from Ext is written back into the Feed, so later binds of the same
        // Feed skip the lookup.
        if (mData.mUser == null) mData.mUser = mExt.getUser(data.mUserId);
        User user = mData.mUser;
        if (user != null) {
            String userHeadUrl = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
            ImageLoaderHelper.displayUserHeadImage(user.mUserId, userHeadUrl, mHeadImageView, null);
            mUserNickTextView.setText(user.mNickName);
            changeLikeRelation();
            mTitleTextView.setText(mData.mTitle);
            Count count = mExt.mCount;
            int likeCount = 0, commentCount = 0, favCount = 0;
            if (count != null) {
                likeCount = count.getLikeCount(data.mFeedId);
                commentCount = count.getCommentCount(data.mFeedId);
                favCount = count.getFavCount(data.mFeedId);
            }
            // Counts stay 0 when Ext has no Count; the like count is always formatted through
            // R.string.ci, so 0 shows as a number, while favourites and comments at 0 or below
            // show fixed label strings instead.
            mLikeCountTextView.setText(getResources().getString(R.string.ci, likeCount));
            changeLike(mExt.isLike(mData.mFeedId));
            if (favCount <= 0) {
                mFavCountTextView.setText("收藏");
            } else {
                mFavCountTextView.setText(String.valueOf(favCount));
            }
            changeFav(mExt.isFav(mData.mFeedId));
            if (commentCount <= 0) {
                mCommentCountTextView.setText("评论");
            } else {
                mCommentCountTextView.setText(String.valueOf(commentCount));
            }
            // A distance of 0 or less hides the field; e.g. 1.5 is formatted by GlobalUtil and
            // shown.
            if (user.mDistance > 0.0) {
                mDistanceTextView.setText(GlobalUtil.formatDistance(getContext(), user.mDistance));
                mDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                mDistanceTextView.setVisibility(View.GONE);
            }
            mTimeTextView.setText(GlobalUtil.formatTime(getContext(), mData.mTime));
        }
    }

    /**
     * Maps the relation string to the relation icon: "to", "by" and "both" each set their own
     * image, while null, "none" and any unknown value hide it. "black_to" and "black_by" only make
     * it visible, so it keeps whatever image it already had from the layout or an earlier bind.
     */
    private void changeLikeRelation() {
        if (mData.mRelation == null) {
            mLikeTypeImageView.setVisibility(View.GONE);
        } else if (mData.mRelation.equals("to")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_me_like);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mData.mRelation.equals("by")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_me);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mData.mRelation.equals("both")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_both);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mData.mRelation.equals("none")) {
            mLikeTypeImageView.setVisibility(View.GONE);
        } else if (mData.mRelation.equals("black_to")) {
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mData.mRelation.equals("black_by")) {
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else {
            mLikeTypeImageView.setVisibility(View.GONE);
        }
    }

    private void changeLike(boolean isLike) {
        if (isLike) {
            mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_focused, 0, 0, 0);
        } else {
            mLikeCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_normal, 0, 0, 0);
        }
    }

    private void changeFav(boolean isFav) {
        if (isFav) {
            mFavCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_fav_focused, 0, 0, 0);
            mFavCountTextView.setTextColor(getResources().getColor(R.color.import_o));
        } else {
            mFavCountTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_fav_normal, 0, 0, 0);
            // Unfavourited text uses a fixed opaque ARGB colour rather than a resource.
            mFavCountTextView.setTextColor(0xff7784a4);
        }
    }

    private void addFav() {
        // Failures creating or showing the dialog are swallowed so the request is still
        // registered.
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
            mLoadingDialog.show();
        } catch (Exception e) {
        }
        // The request targets the feed bound at click time; CacheManager answers through this
        // view's onCacheSuccess or onCacheFailed with REQUEST_ADD_FAV.
        RequestInfo requestInfo = ApiRequest.getRingAddFavRequest(mData.mFeedId);
        CacheManager.getInstance(getContext()).register(REQUEST_ADD_FAV, requestInfo,
                this);
    }

    private void removeFav() {
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getContext());
            mLoadingDialog.show();
        } catch (Exception e) {
        }
        RequestInfo requestInfo = ApiRequest
                .getRingRemoveFavRequest(mData.mFeedId);
        CacheManager.getInstance(getContext()).register(REQUEST_REMOVE_FAV,
                requestInfo, this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo,
                               Object response) {
        // Dismissal is wrapped because mLoadingDialog may be null; the field is cleared so a later
        // request creates a new dialog.
        try {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } catch (Exception e) {
        }
        // Ext's favourite flag is updated even when Count is missing, so the icon and later taps
        // agree; e.g. 3 favourites become 4 after an add.
        if (requestId == REQUEST_ADD_FAV) {
            if (mExt.mCount != null) {
                int count = mExt.mCount.increaseFavCount(mData.mFeedId);
                mFavCountTextView.setText(String.valueOf(count));
            }
            mExt.setIsFav(mData.mFeedId, true);
            changeFav(true);
        } else if (requestId == REQUEST_REMOVE_FAV) {
            if (mExt.mCount != null) {
                // A removal that takes the count to 0 or below, e.g. 1 to 0, restores the fixed
                // label instead of showing 0.
                int count = mExt.mCount.decreaseFavCount(mData.mFeedId);
                if (count <= 0) {
                    mFavCountTextView.setText("收藏");
                } else {
                    mFavCountTextView.setText(String.valueOf(count));
                }
            }
            mExt.setIsFav(mData.mFeedId, false);
            changeFav(false);
        }
    }

    /**
     * Only dismisses and toasts; Ext, the counts and the icon keep their pre-click state.
     */
    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo,
                              CacheException error) {
        try {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } catch (Exception e) {
        }
        if (requestId == REQUEST_ADD_FAV) {
            UIHelper.shortToast(getContext(), R.string.toast_add_fav_failure);
        } else if (requestId == REQUEST_REMOVE_FAV) {
            UIHelper.shortToast(getContext(), R.string.toast_remove_fav_failure);
        }
    }

    /**
     * Layout inflated into this view; it must provide the ids looked up in init.
     */
    protected abstract int getLayoutResId();

    /**
     * Called at the end of init after the shared views are bound, for subclass-specific wiring.
     */
    protected abstract void setupViews();
}
