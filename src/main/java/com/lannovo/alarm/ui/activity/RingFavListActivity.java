/*
 * Shows the current user's favourite rings in the shared RingFragment, with a title and back
 * button. onCreatePane writes the list request and the empty-state icon and text onto this
 * activity's intent before creating the fragment. Those extras are the only thing that makes this
 * screen differ from the liked-rings one.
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
 * The rings the current user added to favourites.
 */
public class RingFavListActivity extends BaseSinglePaneActivity {

	public static void launch(Context context) {
		Intent intent = new Intent(context, RingFavListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.me_fav));
		getActivityHelper().setActionBarBackButton(null);
	}

	@Override
	protected Fragment onCreatePane() {
		// The extras go on this activity's own intent and become the fragment's arguments.
		getIntent().putExtra("extra_data", ApiRequest.getRingFavListRequest());
		getIntent().putExtra("extra_empty_icon", R.drawable.ic_empty_fav_list);
		getIntent().putExtra("extra_empty_text", R.string.fav_list_empty);
		return new RingFragment();
	}

}
