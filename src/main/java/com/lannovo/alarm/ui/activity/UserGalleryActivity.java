/*
 * Pages through a list of user photos passed in the intent, starting at a chosen position, and
 * UserGalleryFragment does the display. Launched as the user's own gallery, it shows a delete
 * button and a "(current/total)" title; otherwise the action bar is hidden. Delete sends a
 * photo-remove request through CacheManager with this activity as listener and shows a loading
 * dialog until a reply arrives. On success the fragment drops its current photo. The fragment's
 * arguments are saved with the instance state.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.fragment.UserGalleryFragment;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.UIHelper;

import java.io.Serializable;
import java.util.List;

public class UserGalleryActivity extends BaseSinglePaneActivity
		implements
			OnCacheListener {
	/**
	 * Tags the remove request, so the cache callbacks can tell its replies apart.
	 */
	private static final int REQUEST_ID_REMOVE = 1;
	public static final String EXTRA_POSITION = "extra_position";
	private UserGalleryFragment mFragment;
	private boolean mIsCurrentUserGallery;
	private Dialog mLoadingDialog;

	/**
	 * Without the flag, onCreate reads false and the gallery opens read-only with no action bar.
	 */
	public static void launch(Context context, int position,
			List<UserPhoto> photoList) {
		Intent intent = new Intent(context, UserGalleryActivity.class);
		intent.putExtra(EXTRA_POSITION, position);
		// There is no putExtra overload for List, so the cast picks the Serializable one; the list
		// passed in must be serializable at run time or the cast throws.
		intent.putExtra("extra_data", (Serializable) photoList);
		context.startActivity(intent);
	}

	public static void launch(Context context, int position,
			List<UserPhoto> photoList, boolean isCurrentUserGallery) {
		Intent intent = new Intent(context, UserGalleryActivity.class);
		intent.putExtra(EXTRA_POSITION, position);
		intent.putExtra("extra_data", (Serializable) photoList);
		intent.putExtra("extra_current_user_gallery",
				isCurrentUserGallery);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The pane made anew replaces the restored one and goes on from where that one stood.
			mFragment.getArguments().putAll(savedInstanceState.getBundle("pane_arguments"));
		}
		getActivityHelper().setActionBarBackButton(null);

		mIsCurrentUserGallery = getIntent().getBooleanExtra(
				"extra_current_user_gallery", false);
		if (mIsCurrentUserGallery) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.include_actionbar_right_text_button, null);
			TextView deleteButton = (TextView) view;
			deleteButton.setText(R.string.btn_delete);
			getActivityHelper().setActionBarRightLayout(deleteButton);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserPhoto userPhoto = mFragment.getCurrentUserPhoto();
					if (userPhoto != null) {
						// Nothing is sent when the fragment has no current photo.
						deleteImage(userPhoto.mId);
					}
				}
			});
		} else {
			getActivityHelper().setActionBarVisibility(View.GONE);
		}
	}

	@Override
	protected Fragment onCreatePane() {
		mFragment = new UserGalleryFragment();
		return mFragment;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("pane_arguments", mFragment.getArguments());
	}

	/**
	 * Changes the title only for the user's own gallery; currentNum 3 and totalNum 8 give the
	 * gallery title followed by "(3/8)".
	 */
	public void setTitle(int currentNum, int totalNum) {
		if (mIsCurrentUserGallery) {
			StringBuilder builder = new StringBuilder();
			builder.append(getString(R.string.user_gallery_title));
			builder.append("(");
			builder.append(currentNum);
			builder.append("/");
			builder.append(totalNum);
			builder.append(")");
			getActivityHelper().setActionBarTitle(builder.toString());
		}
	}

	private void deleteImage(String imageId) {
		try {
			// Errors in making or showing the dialog are swallowed, so the remove request still
			// goes out.
			mLoadingDialog = DialogHelper.getLoadingDialog(this);
			mLoadingDialog.show();
		} catch (Exception e) {
		}
		CacheManager.getInstance(this).register(REQUEST_ID_REMOVE,
				ApiRequest.getUserPhotoRemoveRequest(imageId), this);
	}

	@Override
	public void onCacheSuccess(int id, RequestInfo request, Object result) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
		}
		if (id == REQUEST_ID_REMOVE) {
			// The fragment removes whichever photo is current when the reply arrives.
			mFragment.deleteCurrentPhoto();
		}
	}

	@Override
	public void onCacheFailed(int id, RequestInfo request, CacheException e) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e2) {
		}
		if (id == REQUEST_ID_REMOVE) {
			UIHelper.shortToast(this, R.string.user_gallery_toast_remove_failure);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the fragment's close; the activity finishes itself only when no fragment
		// was made.
		if (mFragment != null) {
			mFragment.close();
		} else {
			finish();
		}
	}
}
