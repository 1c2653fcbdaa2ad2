/*
 * Opens TaListFragment in a single pane with a title and an int type given by the caller.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.ui.fragment.TaListFragment;

public class TaListActivity extends BaseSinglePaneActivity {
	/**
	 * The type goes under "extra_data" and the title under "extra_title"; this class reads back
	 * only the title, in onCreate.
	 */
	public static void launch(Context context, String title,int type) {
		Intent intent = new Intent(context, TaListActivity.class);
		intent.putExtra("extra_data", type);
		intent.putExtra("extra_title", title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getIntent().getStringExtra("extra_title"));
		getActivityHelper().setActionBarBackButton(null);
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new TaListFragment();
	}

}
