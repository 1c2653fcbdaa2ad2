/*
 * Login screen that hosts LoginFragment under an action bar with a login title. A caller may pass
 * a callback, which is stored on the Account singleton before the activity starts. Leaving with
 * Back reports a cancelled login to that same singleton, and activity results are forwarded to the
 * MyAuthorization singleton.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.auth.MyAuthorization;
import com.lannovo.alarm.ui.fragment.LoginFragment;

public class LoginActivity extends BaseSinglePaneActivity {

	public static void launch(Context context) {
		launch(context, null);
	}
	
	public static void launch(Context context, Account.LoginCallback callback) {
        // A null callback leaves whatever callback Account already holds untouched.
        if (callback != null) {
            Account.getInstance(context).setLoginCallback(callback);
        }
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarBackButton(null);
		getActivityHelper().setActionBarTitle(getString(R.string.login_title));
	}
	
	@Override
	public void onBackPressed() {
        // The failure is reported before super.onBackPressed finishes the activity, with 255 as
        // the code for the cancelled case.
        Account.getInstance(this).onLoginFailed(255, getString(R.string.login_toast_login_canneled));
		super.onBackPressed();
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new LoginFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyAuthorization.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}
}
