/*
 * Shows TaUserInfoFragment for the user id and User object given by the launcher, with the action
 * bar hidden.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.fragment.TaUserInfoFragment;

public class TaUserInfoActivity extends BaseSinglePaneActivity  {
	/**
	 * Both the id and the User object travel in the intent, so User must be a type that an Intent
	 * putExtra overload accepts; this class reads neither back.
	 */
	public static final void launch(Context context, String userId,User user) {
		Intent intent = new Intent(context, TaUserInfoActivity.class);
		intent.putExtra("extra_id", userId);
		intent.putExtra("extra_data", user);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarVisibility(View.GONE);
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new TaUserInfoFragment();
	}
	
}
