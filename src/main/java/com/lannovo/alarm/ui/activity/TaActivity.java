/*
 * Shows TaFragment in a single pane under the ta_title heading and adds nothing else to the
 * screen.
 */
package com.lannovo.alarm.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.TaFragment;

public class TaActivity extends BaseSinglePaneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.ta_title));
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new TaFragment();
	}

}
