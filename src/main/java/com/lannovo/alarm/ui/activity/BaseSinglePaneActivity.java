/*
 * Base for screens made of one fragment. It sets the shared layout, asks the subclass for the
 * fragment, gives it the intent's extras as arguments and places it in root_container.
 */
package com.lannovo.alarm.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;

/**
 * 单Fragment界面基类：布局activity_singlepane_empty（ActionBar + root_container），
 * 由子类在onCreatePane中创建Fragment。
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		// onCreatePane runs first: subclasses may put extras on the intent there, and they keep
		// the fragment it returns, so it is called on recreation too and replaces the restored one.
		Fragment fragment = onCreatePane();
		// setArguments comes before the transaction, so the fragment already has its arguments
		// when its own onCreate runs.
		fragment.setArguments(intentToFragmentArguments(getIntent()));
		getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment)
				.commit();
	}

	protected abstract Fragment onCreatePane();
}
