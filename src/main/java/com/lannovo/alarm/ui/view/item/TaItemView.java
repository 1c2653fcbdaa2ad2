/*
 * Shows one person as a list row. setData looks up the target user in the shared Ext and fills the
 * head image, name, sign, online time, age and sex, ring count, distance, horoscope and a relation
 * icon. The type from setType picks that icon and, when it is 4, takes the distance from the Ta
 * record rather than from the user. A flag collected while filling the row decides whether the
 * horoscope shows its text or only its icon. setExt and setType should be called before setData,
 * which reads both fields and uses mExt without a null check.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ta;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

public class TaItemView extends FrameLayout {

    private Ext mExt;
    private Ta mData;

    private ImageView mHeadImageView;

    private TextView mNameTextView;
    private TextView mSignTextView;
    private TextView mLoginTimeTextView;
    private TextView mAgeTextView;
    private TextView mXingzuoImageView;

    private TextView mAlarmTextView;
    private TextView mDistanceTextView;

    private ImageView mLikeTypeImageView;

    /**
     * Relation type: 1, 2 and 3 choose the like icons, and 4 also switches the distance source; it
     * stays 0 until setType is called.
     */
    private int mType;

    public TaItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ta_item, this);

        mHeadImageView = (ImageView) findViewById(R.id.head_image);

        mNameTextView = (TextView) findViewById(R.id.name_txt);
        mSignTextView = (TextView) findViewById(R.id.sign_txt);
        mLoginTimeTextView = (TextView) findViewById(R.id.login_time_txt);
        mAgeTextView = (TextView) findViewById(R.id.age_txt);
        mXingzuoImageView = (TextView) findViewById(R.id.xingzuo_image);

        mAlarmTextView = (TextView) findViewById(R.id.alarm_txt);
        mDistanceTextView = (TextView) findViewById(R.id.distance_txt);

        mLikeTypeImageView = (ImageView) findViewById(R.id.like_type_image);
    }

    public void setExt(Ext ext) {
        mExt = ext;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * data must not be null, since its mTargetUserId is read first.
     */
    public void setData(int position, Ta data) {
        mData = data;

        // If the user is not in mExt the user fields are cleared, so a reused row does not keep
        // the previous user's content.
        User user = mExt.getUser(data.mTargetUserId);
        if (user != null) {
            // The looked-up user is stored on the Ta record itself.
            mData.mTargetUser = user;

            String userHeadUrl = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
            ImageLoaderHelper.displayUserHeadImage(user.mUserId, userHeadUrl, mHeadImageView, null);

            mNameTextView.setText(user.mNickName);

            if (StringUtil.isEmptyOrWhitespace(user.mSign)) {
                mSignTextView.setVisibility(GONE);
            } else {
                mSignTextView.setText(user.mSign);
                mSignTextView.setVisibility(VISIBLE);
            }

            // Set when the online time, the age view or the distance is hidden; the horoscope then
            // shows its name as text, otherwise only its icon.
            boolean isHideXingzuo = false;
            // The logged-in user's own row always shows the online icon with a fixed label,
            // without checking any times.
            if (Account.getInstance(getContext()).isLogin()
                    && StringUtil.equals(user.mUserId, Account.getInstance(getContext()).getUid())) {
                mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
                mLoginTimeTextView.setText("刚刚");
                mLoginTimeTextView.setVisibility(VISIBLE);
            } else if (GlobalUtil.isUserOnline(user.mLoginTime, user.mPositonTime)) {
                mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
                mLoginTimeTextView.setText(GlobalUtil.formatTime(getContext(), Math.max(user.mLoginTime, user.mPositonTime)));
                mLoginTimeTextView.setVisibility(VISIBLE);
            } else {
                mLoginTimeTextView.setVisibility(GONE);
                isHideXingzuo = true;
            }

            // With a birth year the age is shown as text, and a known sex adds an icon 3dp away
            // from it; with no sex known only the age shows.
            if (user.mBirthYear > 0) {
                mAgeTextView.setText(GlobalUtil.getAge(user.mBirthYear));
                if (GlobalUtil.hasSex(user.mSex)) {
                    if (user.isBoy()) {
                        mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                    } else {
                        mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                    }
                    mAgeTextView.setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 3.0f));
                } else {
                    mAgeTextView.setCompoundDrawablePadding(0);
                }
                mAgeTextView.setVisibility(VISIBLE);
            } else {
                // No birth year: only a sex icon, chosen here by mSex equal to "M", with no text,
                // so padding is 0; if sex is unknown too, the view hides.
                mAgeTextView.setText(null);
                if (GlobalUtil.hasSex(user.mSex)) {
                    if (StringUtil.equals(user.mSex, "M")) {
                        mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                    } else {
                        mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                    }
                    mAgeTextView.setCompoundDrawablePadding(0);
                    mAgeTextView.setVisibility(VISIBLE);
                } else {
                    mAgeTextView.setVisibility(GONE);
                    isHideXingzuo = true;
                }
            }

            if (user.mRingCount > 0) {
                mAlarmTextView.setText("" + user.mRingCount);
                mAlarmTextView.setVisibility(VISIBLE);
            } else {
                mAlarmTextView.setVisibility(GONE);
            }

            // Type 4 rows use the distance stored on the Ta record, other types the user's own; 0
            // or less hides the view, e.g. type 4 with mDistance 0 hides it even if the user has a
            // distance.
            double distance = 0D;
            if (mType == 4) {
                distance = mData.mDistance;
            } else {
                distance = user.mDistance;
            }
            if (distance > 0D) {
                mDistanceTextView.setText(GlobalUtil.formatDistance(getContext(), distance));
                mDistanceTextView.setVisibility(VISIBLE);
            } else {
                mDistanceTextView.setVisibility(GONE);
                isHideXingzuo = true;
            }

            // Example: an offline user with no distance sets the flag, so the horoscope shows icon
            // and name with 3dp padding; an online user with age and distance shows only the icon.
            if (user.mHoroscope > 0) {
                mXingzuoImageView.setCompoundDrawablesWithIntrinsicBounds(GlobalUtil.getUserXingzuoResId(user.mHoroscope), 0, 0, 0);
                if (isHideXingzuo) {
                    mXingzuoImageView.setText(GlobalUtil.getUserXingzuoText(user.mHoroscope));
                    mXingzuoImageView.setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 3.0f));
                } else {
                    mXingzuoImageView.setText("");
                    mXingzuoImageView.setCompoundDrawablePadding(0);
                }
                mXingzuoImageView.setVisibility(VISIBLE);
            } else {
                mXingzuoImageView.setVisibility(GONE);
            }

            // Any type other than 1, 2 or 3, including 4 and the default 0, gets the nearby icon.
            int likeTypeResId = 0;
            if (mType == 1) {
                likeTypeResId = R.drawable.ic_ta_like_both;
            } else if (mType == 2) {
                likeTypeResId = R.drawable.ic_ta_like_me;
            } else if (mType == 3) {
                likeTypeResId = R.drawable.ic_ta_me_like;
            } else {
                likeTypeResId = R.drawable.ic_ta_nearby;
            }
            mLikeTypeImageView.setImageResource(likeTypeResId);
        } else {
            // No address: the loader drops a head still loading for the previous user.
            ImageLoaderHelper.displayUserHeadImage(data.mTargetUserId, null, mHeadImageView, null);
            mNameTextView.setText(null);
            mSignTextView.setVisibility(GONE);
            mLoginTimeTextView.setVisibility(GONE);
            mAgeTextView.setVisibility(GONE);
            mAlarmTextView.setVisibility(GONE);
            mDistanceTextView.setVisibility(GONE);
            mXingzuoImageView.setVisibility(GONE);
        }
    }
}
