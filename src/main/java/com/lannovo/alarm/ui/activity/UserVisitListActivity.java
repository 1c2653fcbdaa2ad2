/*
 * Reuses the generic UserListFragment for the visit list by writing its settings into this
 * activity's own intent: the visit-list request, a view type, and the icon and text for an empty
 * list.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.ui.fragment.UserListFragment;

public class UserVisitListActivity extends BaseSinglePaneActivity {

	public static void launch(Context context) {
		Intent intent = new Intent(context, UserVisitListActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.me_visit));
		getActivityHelper().setActionBarBackButton(null);
	}
	
	@Override
	protected Fragment onCreatePane() {
		// These extras are written before the fragment is created and returned, so they are
		// already in the activity intent for anything that reads it afterwards.
		getIntent().putExtra("extra_data",
				ApiRequest.getUserVisitListRequest());
		getIntent().putExtra("extra_view_type", 2);
		getIntent().putExtra("extra_empty_icon", R.drawable.ic_empty_visit_list);
		getIntent().putExtra("extra_empty_text", R.string.visit_list_empty);
		return new UserListFragment();
	}

}
