/*
 * Base activity that creates one ActivityHelper on demand, copies intent extras into fragment
 * arguments and forwards back presses to a parent activity when it is embedded in one.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lannovo.alarm.util.ActivityHelper;

/**
 * Activity基类：提供ActionBar帮助类，并把Intent参数转为Fragment参数。
 * It sets no content view of its own.
 */
public class BaseActivity extends FragmentActivity {

	private ActivityHelper mActivityHelper;

	public ActivityHelper getActivityHelper() {
		// Created on the first call and reused on later calls.
		if (mActivityHelper == null) {
			mActivityHelper = ActivityHelper.createInstance(this);
		}
		return mActivityHelper;
	}

	/**
	 * Copies the intent's extras into a new Bundle; never null, even for an intent without extras.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// putAll copies the entries into the new bundle, so later puts on the arguments leave
			// the intent's extras unchanged.
			arguments.putAll(extras);
		}
		return arguments;
	}

	public void startLogin() {
		LoginActivity.launch(this);
	}

	/**
	 * A screen shown inside MainActivity's tabs hands back presses to MainActivity, which asks for
	 * a second press before it exits.
	 */
	@Override
	public void onBackPressed() {
		// getParent is non-null only for an activity embedded in another, such as a tab's content.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
