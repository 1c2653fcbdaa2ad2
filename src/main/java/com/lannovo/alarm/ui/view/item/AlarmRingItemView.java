/*
 * Shows one Ring as a list row with a title, the uploader's avatar and a play button. setData
 * binds the ring and, when an Ext was set beforehand, writes the matching user into the Ring
 * itself. The avatar opens that user's profile and the play button opens the ring preview, and
 * both read the ring last passed to setData.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

public class AlarmRingItemView extends FrameLayout {
	private TextView mTitleTextView;
	private ImageView mHeaderImageView;
	private Button mPlayButton;
	
	private Ring mData;
	private Ext mExt;

	public AlarmRingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlarmRingItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.alarm_ring_item, this);
		mTitleTextView = (TextView) findViewById(R.id.title_txt);
		mHeaderImageView = (ImageView) findViewById(R.id.header_img);
		mPlayButton = (Button) findViewById(R.id.play_btn);
		mHeaderImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a resolved user, the avatar click does nothing.
				if (mData.mUser != null) {
					TaUserInfoActivity.launch(v.getContext(), mData.mUserId, mData.mUser);
				}
			}
		});
		mPlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ListRingPreviewActivity.launch(v.getContext(), mData);
			}
		});
	}
	
	/**
	 * Must be called before setData to take effect, because setData reads it only at bind time.
	 */
	public void setExt(Ext ext) {
		mExt = ext;
	}

	public void setData(int position, Ring data) {
		mData = data;
		if (mExt != null) {
			// Overwrites the ring's mUser with whatever getUser returns for this id.
			mData.mUser = mExt.getUser(data.mUserId);
		}
		// A negative position hides the avatar and forces the radio play icon.
		if (position >= 0) {
			// An unknown user leaves the url empty, and that empty url still goes to the image
			// loader.
			String headerImageUrl = "";
			User user = mExt != null ? mExt.mUserMap.get(mData.mUserId) : null;
			if (user != null) {
				headerImageUrl = UrlHelper.getListUserHeadImageUrl(user.mHeadImageName);
			}
			ImageLoaderHelper.displayListImage(headerImageUrl, mHeaderImageView, null);
			mHeaderImageView.setVisibility(View.VISIBLE);
			
			// Resource type "S" gets the radio icon; other values get the video icon.
			if (StringUtil.equals(mData.mResourceType, "S")) {
				mPlayButton.setBackgroundResource(R.drawable.btn_list_radio_play_normal);
			} else {
				mPlayButton.setBackgroundResource(R.drawable.btn_list_video_play_normal);
			}
		} else {
			mHeaderImageView.setVisibility(View.GONE);
			mPlayButton.setBackgroundResource(R.drawable.btn_list_radio_play_normal);
		}
		mTitleTextView.setText(mData.mTitle);
	}

	public Ring getData() {
		return mData;
	}
}
