/*
 * Shows the blacklist in the shared user-list fragment, set up only through intent extras: the
 * request to load, view type 3, and the empty-state icon and text. The extras are added in
 * onCreatePane, before BaseSinglePaneActivity copies the intent into the fragment's arguments.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.ui.fragment.UserListFragment;

/**
 * The current user's blacklist; a long press removes a user from it.
 */
public class BlacklistListActivity extends BaseSinglePaneActivity {

	public static void launch(Context context) {
		// No extras are needed from the caller, since onCreatePane adds them all.
		Intent intent = new Intent(context, BlacklistListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.me_blacklist));
		getActivityHelper().setActionBarBackButton(null);
	}

	@Override
	protected Fragment onCreatePane() {
		// The extras go on this activity's own intent and become the fragment's arguments.
		getIntent().putExtra("extra_data", ApiRequest.getBlacklistListRequest());
		getIntent().putExtra("extra_view_type", 3);
		getIntent().putExtra("extra_empty_icon", R.drawable.ic_empty_blacklist);
		getIntent().putExtra("extra_empty_text", R.string.blacklist_list_empty);
		return new UserListFragment();
	}

}
