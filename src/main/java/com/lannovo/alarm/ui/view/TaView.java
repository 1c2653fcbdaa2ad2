/*
 * Shows up to ten people from a list of Ta records as avatar-and-name slots under a titled header
 * whose icon and text depend on a type code. setData must run before any click, since the title
 * handler and onClick read the mType and mData it stores. setFeedCount only stores a value that
 * the title handler reads at click time. When the list holds more than ten entries, the tenth slot
 * becomes a "more" button that opens the full list, and the other slots open a user's profile.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.FeedCount;
import com.lannovo.alarm.model.Ta;
import com.lannovo.alarm.ui.activity.FeedListActivity;
import com.lannovo.alarm.ui.activity.TaListActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.util.List;

/**
 * 展示她的好友信息，包括相互喜欢、我喜欢的人、喜欢我的人、附近的人。
 */
public class TaView extends FrameLayout implements View.OnClickListener {
	private View mRootView;
	private TextView mTitleTextView;
	private List<Ta> mData;
	private int mType;
	private FeedCount mFeedCount;
	private String mTitle;
	
	/**
	 * Parallel arrays: slot i uses imageResIds[i] and textResIds[i], and onClick maps a clicked id
	 * back to i, which is also the index into mData.
	 */
	private int[] imageResIds = {
		R.id.ta1_image, R.id.ta2_image, R.id.ta3_image, R.id.ta4_image, R.id.ta5_image,
		R.id.ta6_image, R.id.ta7_image, R.id.ta8_image, R.id.ta9_image, R.id.ta10_image};
	private int[] textResIds = {
		R.id.ta1_text, R.id.ta2_text, R.id.ta3_text, R.id.ta4_text, R.id.ta5_text,
		R.id.ta6_text, R.id.ta7_text, R.id.ta8_text, R.id.ta9_text, R.id.ta10_text};
	
	public TaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TaView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.ta_view, this);
		mRootView = findViewById(R.id.root);
		mTitleTextView = (TextView) findViewById(R.id.ta_title_txt);
	}
	
	public void show() {
		mRootView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		mRootView.setVisibility(View.GONE);
	}
	
	public void setData(int type, List<Ta> data) {
		mData = data;
		mType = type;
		int iconResId;
		int titleResId;
		// Types 1, 2 and 3 pick fixed icon and title pairs; any other value falls through to the
		// nearby style.
		if (type == 1) {
			iconResId = R.drawable.ic_ta_like_both;
			titleResId = R.string.ta_like_both;
		} else if (type == 2) {
			iconResId = R.drawable.ic_ta_like_me;
			titleResId = R.string.ta_like_me;
		} else if (type == 3) {
			iconResId = R.drawable.ic_ta_me_like;
			titleResId = R.string.ta_me_like;
		} else {
			iconResId = R.drawable.ic_ta_nearby;
			titleResId = R.string.ta_nearby;
		}
		// The title string is kept so that the "more" slot can pass it to TaListActivity.
		mTitle = getResources().getString(titleResId);
		mTitleTextView.setText(titleResId);
		mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		findViewById(R.id.title_root).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// mType and mFeedCount are read when the click happens, so a later setFeedCount
				// still reaches the feed list.
				FeedListActivity.luanch(v.getContext(), mType, mFeedCount);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("cxwx.action.HIDE_TA_FEED_COUNT_TIP"));
			}
		});
		
		int i = 0;
		for (; i < data.size() && i < imageResIds.length; i++) {
			ImageView imageView = (ImageView) findViewById(imageResIds[i]);
			imageView.setOnClickListener(this);
			TextView textView = (TextView) findViewById(textResIds[i]);
			textView.setOnClickListener(this);
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);

			// With more than ten entries the tenth slot is left unfilled here and i stays 9, so
			// the next loop hides it and the block below turns it back on as the more button; for
			// 12 entries, slots 0 to 8 show people and slot 9 shows btn_ta_more.
			if (i == 9 && data.size() > 10) {
				break;
			}
			
			Ta ta = mData.get(i);
			String userHeadUrl = null;
			String userId = null;
			// A Ta without mTargetUser passes a null id and url to the loader, and its text view
			// keeps the text it already had.
			if (ta.mTargetUser != null) {
				userHeadUrl = UrlHelper.getListUserHeadImageUrl(ta.mTargetUser.mHeadImageName);
				textView.setText(ta.mTargetUser.mNickName);
				userId = ta.mTargetUser.mUserId;
			}
			ImageLoaderHelper.displayUserHeadImage(userId, userHeadUrl, imageView, null);
		}
		// Leftover slots become INVISIBLE rather than GONE, so they still take their space; with 3
		// entries, slots 3 to 9 are hidden.
		if (i < imageResIds.length) {
			for (; i < imageResIds.length; i++) {
				ImageView imageView = (ImageView) findViewById(imageResIds[i]);
				imageView.setVisibility(View.INVISIBLE);
				findViewById(textResIds[i]).setVisibility(View.INVISIBLE);
			}
		}

		View rootView1 = findViewById(R.id.ta_root1);
		View rootView2= findViewById(R.id.ta_root2);
		// Five or fewer entries hide the whole ta_root2 container.
		rootView2.setVisibility(mData.size() <= 5 ? View.GONE : View.VISIBLE);
		if (mData.size() > 10) {
			ImageView moreView = (ImageView) findViewById(imageResIds[imageResIds.length - 1]);
			moreView.setImageResource(R.drawable.btn_ta_more);
			moreView.setVisibility(View.VISIBLE);
			TextView moreTextView = (TextView) findViewById(textResIds[textResIds.length - 1]);
			moreTextView.setText(R.string.ta_more);
			moreTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The tenth slot acts as "more" only when the list exceeds ten; with exactly ten entries
		// it opens the tenth person like any other slot.
		if ((v.getId() == R.id.ta10_image || v.getId() == R.id.ta10_text) && mData.size() > 10) {
			TaListActivity.launch(getContext(), mTitle, mType);
		} else {
			for (int i = 0; i < imageResIds.length; i++) {
				if (imageResIds[i] == v.getId() || textResIds[i] == v.getId()) {
					Ta ta = mData.get(i);
					// A slot whose Ta has no target user does nothing when clicked.
					if (ta.mTargetUser != null) {
						TaUserInfoActivity.launch(v.getContext(), ta.mTargetUserId, ta.mTargetUser);
					}
					break;
				}
			}
		}
	}

	public void setFeedCount(FeedCount feedCount) {
		mFeedCount = feedCount;
	}
}
