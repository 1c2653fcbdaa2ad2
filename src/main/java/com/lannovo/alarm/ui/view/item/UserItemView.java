/*
 * Fills a list row with one user's profile summary. The host calls setExt and setViewType, then
 * setData for each item. setData picks which user id of the item to read by view type, looks the
 * profile up in the Ext user map and fills each widget. On each bind that finds a user, every
 * optional widget is set either visible or gone, so a reused row does not carry over the previous
 * user's fields.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

public class UserItemView extends FrameLayout {

	private ImageView mHeadImageView;
	private TextView mNameTextView;
	private TextView mSignTextView;
	private TextView mLoginTimeTextView;
	private TextView mAgeTextView;
	private TextView mXingzuoImageView;
	private TextView mAlarmTextView;
	private TextView mDistanceTextView;
	private ImageView mLikeTypeImageView;
	private TextView mTimeTextView;

	/**
	 * Holds the user map that setData reads profiles from; setData uses it without a null check,
	 * so setExt must be called before the first bind.
	 */
	private Ext mExt;
	private User mData;
	private int mViewType;

	public UserItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.ta_item, this);
		mHeadImageView = (ImageView) this.findViewById(R.id.head_image);
		mNameTextView = (TextView) this.findViewById(R.id.name_txt);
		mSignTextView = (TextView) this.findViewById(R.id.sign_txt);
		mLoginTimeTextView = (TextView) this.findViewById(R.id.login_time_txt);
		mAgeTextView = (TextView) this.findViewById(R.id.age_txt);
		mXingzuoImageView = (TextView) this.findViewById(R.id.xingzuo_image);
		mAlarmTextView = (TextView) this.findViewById(R.id.alarm_txt);
		mDistanceTextView = (TextView) this.findViewById(R.id.distance_txt);
		mLikeTypeImageView = (ImageView) this.findViewById(R.id.like_type_image);
		mTimeTextView = (TextView) this.findViewById(R.id.time_txt);
	}

	public void setExt(Ext value) {
		mExt = value;
	}

	public void setViewType(int value) {
		mViewType = value;
	}

	public void setData(int position, User value) {
		User user = null;
		mData = value;
		// view types 2 and 3 show the other user of the relation
		if (mViewType == 2 || mViewType == 3) {
			user = mExt.mUserMap.get(value.mOtherUserId);
		} else {
			user = mExt.mUserMap.get(value.mUserId);
		}
		// When the map has no profile for the id, no widget is touched and the row keeps whatever
		// it showed before.
		if (user != null) {
			String url = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
			ImageLoaderHelper.displayListImage(url, mHeadImageView, null);

			mNameTextView.setText(user.mNickName);

			if (StringUtil.isEmptyOrWhitespace(user.mSign)) {
				mSignTextView.setVisibility(View.GONE);
			} else {
				mSignTextView.setText(user.mSign);
				mSignTextView.setVisibility(View.VISIBLE);
			}

			// The signed-in user's own row is always shown as online with a fixed label, without
			// consulting the stored login times.
			if (Account.getInstance(getContext()).isLogin()
					&& StringUtil.equals(user.mUserId, Account.getInstance(getContext()).getUid())) {
				mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
				mLoginTimeTextView.setText("刚刚");
				mLoginTimeTextView.setVisibility(View.VISIBLE);
			} else {
				// Other users get the online icon and the later of their login and position times,
				// or the row is hidden when GlobalUtil reports them offline.
				if (GlobalUtil.isUserOnline(user.mLoginTime, user.mPositonTime)) {
					mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
					mLoginTimeTextView.setText(GlobalUtil.formatTime(getContext(), Math.max(user.mLoginTime, user.mPositonTime)));
					mLoginTimeTextView.setVisibility(View.VISIBLE);
				} else {
					mLoginTimeTextView.setVisibility(View.GONE);
				}
			}

			// With a known birth year the age text is shown, and the 3 dp padding between icon and
			// text is applied only when a sex icon is also drawn.
			if (user.mBirthYear > 0) {
				mAgeTextView.setText(GlobalUtil.getAge(user.mBirthYear));
				if (GlobalUtil.hasSex(user.mSex)) {
					if (user.isBoy()) {
						mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
					} else {
						mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
					}
					mAgeTextView.setCompoundDrawablePadding(DensityUtil.dip2px(getContext(), 3));
				} else {
					mAgeTextView.setCompoundDrawablePadding(0);
				}
				mAgeTextView.setVisibility(View.VISIBLE);
			} else {
				// Without a birth year the text is cleared, so the widget shows only the sex icon
				// with no padding, or is hidden entirely when the sex is unknown.
				mAgeTextView.setText(null);
				if (GlobalUtil.hasSex(user.mSex)) {
					if (StringUtil.equals(user.mSex, "M")) {
						mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
					} else {
						mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
					}
					mAgeTextView.setCompoundDrawablePadding(0);
					mAgeTextView.setVisibility(View.VISIBLE);
				} else {
					mAgeTextView.setVisibility(View.GONE);
				}
			}

			if (user.mHoroscope > 0) {
				mXingzuoImageView.setCompoundDrawablesWithIntrinsicBounds(GlobalUtil.getUserXingzuoResId(user.mHoroscope), 0, 0, 0);
				mXingzuoImageView.setText(GlobalUtil.getUserXingzuoText(user.mHoroscope));
				mXingzuoImageView.setVisibility(View.VISIBLE);
			} else {
				mXingzuoImageView.setVisibility(View.GONE);
			}
			if (user.mRingCount > 0) {
				// Appending an empty string turns the int count into text; passing the int
				// directly would make setText treat it as a string resource id.
				mAlarmTextView.setText(user.mRingCount + "");
				mAlarmTextView.setVisibility(View.VISIBLE);
			} else {
				mAlarmTextView.setVisibility(View.GONE);
			}

			if (user.mDistance > 0) {
				mDistanceTextView.setText(GlobalUtil.formatDistance(getContext(), user.mDistance));
				mDistanceTextView.setVisibility(View.VISIBLE);
			} else {
				mDistanceTextView.setVisibility(View.GONE);
			}

			mLikeTypeImageView.setVisibility(View.GONE);
			// The time comes from the item kept in mData, not from the looked-up user; type 3
			// appends a fixed suffix, and any other type hides the row.
			if (mViewType == 2) {
				mTimeTextView.setText(GlobalUtil.formatTime(getContext(), mData.mTime));
				mTimeTextView.setVisibility(View.VISIBLE);
			} else if (mViewType == 3) {
				mTimeTextView.setText(GlobalUtil.formatTime(getContext(), mData.mTime) + "加黑");
				mTimeTextView.setVisibility(View.VISIBLE);
			} else {
				mTimeTextView.setVisibility(View.GONE);
			}
		}
	}

}
