/*
 * Shows the current user's liked rings through the same RingFragment as the favourites screen.
 * onCreatePane writes the like-list request and its own empty-state icon and text before the
 * fragment is created. Swapping these three extras is all that sets the two screens apart.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.ui.fragment.RingFragment;

/**
 * The rings the current user liked.
 */
public class RingLikeListActivity extends BaseSinglePaneActivity {

	public static void launch(Context context) {
		Intent intent = new Intent(context, RingLikeListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.me_like));
		getActivityHelper().setActionBarBackButton(null);
	}

	@Override
	protected Fragment onCreatePane() {
		// The extras go on this activity's own intent and become the fragment's arguments.
		getIntent().putExtra("extra_data", ApiRequest.getRingLikeListRequest());
		getIntent().putExtra("extra_empty_icon", R.drawable.ic_empty_like_list);
		getIntent().putExtra("extra_empty_text", R.string.like_list_empty);
		return new RingFragment();
	}

}
