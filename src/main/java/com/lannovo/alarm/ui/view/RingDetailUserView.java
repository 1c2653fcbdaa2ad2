/*
 * Fills a user header on a ring detail page from a User: an avatar that opens that user's profile,
 * plus name, signature, online time, age and sex, distance, ring count and horoscope. setData also
 * registers a cached like-relation request between the logged-in account and this user. The
 * response arrives through onCacheSuccess, which stores the relation string and updates the like
 * icon. Several optional items hide themselves when empty, and whether any of them was hidden
 * decides if the horoscope shows its name or only its icon.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

public class RingDetailUserView extends LinearLayout implements OnCacheListener {

    /**
     * Identifies the like-relation request in the shared cache callbacks, so onCacheSuccess
     * ignores responses for other ids.
     */
    private static final int REQUEST_ID_LIKE_RELATION = 2;

    /**
     * Null until a successful, non-empty like-relation response arrives; getLikeRelation returns
     * it as is.
     */
    private String mLikeRelation;

    private ImageView mLikeTypeImageView;

    public RingDetailUserView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ring_detail_user_view, this);
    }

    public void setData(final User user) {
        // Looked up before the like request is registered, so the icon is in place when
        // onCacheSuccess calls changeLikeRelation.
        mLikeTypeImageView = (ImageView) findViewById(R.id.like_type_image);
        setupLikeRelation(user);
        ImageView headImageView = (ImageView) findViewById(R.id.head_image);
        headImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaUserInfoActivity.launch(v.getContext(), user.mUserId, user);
            }
        });
        String userHeadUrl = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
        ImageLoaderHelper.displayUserHeadImage(user.mUserId, userHeadUrl, headImageView, null);
        ((TextView) findViewById(R.id.name_txt)).setText(user.mNickName);
        // A blank or whitespace-only signature hides the signature line.
        if (StringUtil.isEmptyOrWhitespace(user.mSign)) {
            ((TextView) findViewById(R.id.sign_txt)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.sign_txt)).setText(user.mSign);
        }
        TextView loginTimeTextView = (TextView) findViewById(R.id.login_time_txt);
        // Set whenever the login-time, age/sex, distance or ring-count item is hidden, and it
        // makes the horoscope show its name as well as its icon.
        boolean hasXingzuoView = false;
        // A logged-in user viewing their own profile is always shown online as "刚刚". Other users
        // show the later of their login and position times, but only when GlobalUtil reports them
        // online; otherwise the line is hidden.
        if (Account.getInstance(getContext()).isLogin()
                && StringUtil.equals(user.mUserId, Account.getInstance(getContext()).getUid())) {
            loginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0,
                    0);
            loginTimeTextView.setText("刚刚");
        } else if (GlobalUtil.isUserOnline(user.mLoginTime, user.mPositonTime)) {
            loginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0,
                    0);
            loginTimeTextView.setText(GlobalUtil.formatTime(getContext(), Math.max(user.mLoginTime, user.mPositonTime)));
        } else {
            loginTimeTextView.setVisibility(View.GONE);
            hasXingzuoView = true;
        }

        TextView ageTextView = (TextView) findViewById(R.id.age_txt);
        // With a birth year, the age text shows with a sex icon chosen by isBoy() and 3dp of
        // padding. Without one, the text is cleared and the icon, chosen by comparing mSex with
        // "M", stands alone with no padding. If no sex is set either, the whole item hides.
        if (user.mBirthYear > 0) {
            ageTextView.setText(GlobalUtil.getAge(user.mBirthYear));
            if (GlobalUtil.hasSex(user.mSex)) {
                if (user.isBoy()) {
                    ageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    ageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                }
                ageTextView.setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 3));
            } else {
                ageTextView.setCompoundDrawablePadding(0);
            }
            ageTextView.setVisibility(View.VISIBLE);
        } else {
            ageTextView.setText(null);
            if (GlobalUtil.hasSex(user.mSex)) {
                if (StringUtil.equals(user.mSex, "M")) {
                    ageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    ageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                }
                ageTextView.setCompoundDrawablePadding(0);
                ageTextView.setVisibility(View.VISIBLE);
            } else {
                ageTextView.setVisibility(View.GONE);
                hasXingzuoView = true;
            }
        }

        // A distance of zero or less hides the distance item.
        if (user.mDistance > 0) {
            ((TextView) findViewById(R.id.distance_txt)).setText(GlobalUtil.formatDistance(getContext(),
                    user.mDistance));
        } else {
            ((TextView) findViewById(R.id.distance_txt)).setVisibility(View.GONE);
            hasXingzuoView = true;
        }

        TextView alarmTextView = (TextView) findViewById(R.id.alarm_txt);
        System.out.println("1============" + user.mRingCount + "  " + user.mNickName);
        // Shown only for a positive ring count, as its plain number.
        if (user.mRingCount > 0) {
            alarmTextView.setText(user.mRingCount + "");
            alarmTextView.setVisibility(View.VISIBLE);
        } else {
            alarmTextView.setVisibility(View.GONE);
            hasXingzuoView = true;
        }
        TextView xingzuoImageView = (TextView) findViewById(R.id.xingzuo_image);
        // Example: a user with no birth year and no sex gets hasXingzuoView set, so a positive
        // horoscope shows its icon, its name and 3dp of padding. When every other item is visible,
        // only the icon shows, with no text or padding.
        if (user.mHoroscope > 0) {
            xingzuoImageView.setCompoundDrawablesWithIntrinsicBounds(GlobalUtil.getUserXingzuoResId(user.mHoroscope), 0, 0, 0);
            if (hasXingzuoView) {
                xingzuoImageView.setText(GlobalUtil.getUserXingzuoText(user.mHoroscope));
                xingzuoImageView.setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 3));
            } else {
                xingzuoImageView.setText("");
                xingzuoImageView.setCompoundDrawablePadding(0);
            }
            xingzuoImageView.setVisibility(View.VISIBLE);
        } else {
            xingzuoImageView.setVisibility(View.GONE);
        }
    }

    private void setupLikeRelation(final User user) {
        // The request pairs the account's uid with this user's id, and its response comes back
        // through onCacheSuccess with the id REQUEST_ID_LIKE_RELATION.
        CacheManager.getInstance(getContext()).register(REQUEST_ID_LIKE_RELATION,
                ApiRequest.getUserLikeRelationRequest(Account.getInstance(getContext()).getUid(), user.mUserId), this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        if (requestId == REQUEST_ID_LIKE_RELATION) {
            Item<String> relation = ApiResponse.getUserLikeRelationResponse((String) response);
            // An unparseable or empty result is dropped, leaving the previous relation and icon in
            // place.
            if (relation != null && StringUtil.isNotEmpty(relation.result)) {
                mLikeRelation = relation.result;
                changeLikeRelation();
            }
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
    }

    private void changeLikeRelation() {
        // Maps the relation string to the icon. "to", "by" and "both" each set their own drawable
        // and show it, and "none" hides the icon. "black_to" and "black_by" show the icon without
        // changing its drawable. Any other value leaves the icon untouched.
        if (mLikeRelation.equals("to")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_me_like);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mLikeRelation.equals("by")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_me);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mLikeRelation.equals("both")) {
            mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_both);
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mLikeRelation.equals("none")) {
            mLikeTypeImageView.setVisibility(View.GONE);
        } else if (mLikeRelation.equals("black_to")) {
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        } else if (mLikeRelation.equals("black_by")) {
            mLikeTypeImageView.setVisibility(View.VISIBLE);
        }
    }

    public String getLikeRelation() {
        return mLikeRelation;
    }
}
