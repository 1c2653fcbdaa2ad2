/*
 * Edits user details in UserInfoFragment, with a Save button in the action bar that calls the
 * fragment's saveUser. Back goes through the fragment's close. If the fragment reports unsaved
 * changes, a confirm dialog comes first.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.UserInfoFragment;
import com.lannovo.alarm.util.DialogHelper;

public class UserInfoActivity extends BaseSinglePaneActivity {
	private UserInfoFragment mFragment;

	/**
	 * Takes no arguments, and the intent carries no extras.
	 */
	public static void luanch(Context context) {
		Intent intent = new Intent(context,UserInfoActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarBackButton(null);
		// The root of the inflated right-button layout is the TextView itself, which the later
		// cast relies on.
		View layout = LayoutInflater.from(this).inflate(R.layout.include_actionbar_right_text_button, null);
		getActivityHelper().setActionBarRightLayout(layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragment.saveUser();
			}
		});
		((TextView)layout).setText(R.string.btn_save);
	}
	
	@Override
	protected Fragment onCreatePane() {
		mFragment = new UserInfoFragment();
		return mFragment;
	}
	
	@Override
	public void onBackPressed() {
		if (mFragment != null) {
			// With unsaved edits, OK closes the fragment. Cancel passes no listener, so nothing
			// here runs and the screen stays.
			if (mFragment.isUserNotSave()) {
				Dialog dialog = DialogHelper.getDialog(this, null,
						"亲爱的，修改的资料还没有保存，确定要返回么？",
						getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mFragment.close();
							}
						}, getString(R.string.btn_cancel), null);
				dialog.show();
			} else {
				mFragment.close();
			}
		} else {
			finish();
		}
	}

}
