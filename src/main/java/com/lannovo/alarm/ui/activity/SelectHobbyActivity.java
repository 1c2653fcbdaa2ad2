/*
 * Lets the user pick hobbies in a single pane and hands the picks back to the calling fragment.
 * The caller's current choices go in under "extra_data". The action-bar OK button reads the
 * fragment's checked set and returns it as a String array under "data" with RESULT_OK.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.SelectHobbyFragment;

public class SelectHobbyActivity extends BaseSinglePaneActivity {
	private SelectHobbyFragment mFragment;

	/**
	 * Starts through the fragment, so the result comes back to that fragment's onActivityResult
	 * with the given request code.
	 */
	public static void launch(Fragment fragment, int requestCode,String[] checkedItems) {
		Intent intent = new Intent(fragment.getActivity(),
				SelectHobbyActivity.class);
		intent.putExtra("extra_data", checkedItems);
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityHelper().setActionBarTitle(getString(R.string.select_hobby_title));
		getActivityHelper().setActionBarBackButton(null);
		TextView textView = (TextView) getLayoutInflater().inflate(
				R.layout.include_actionbar_right_text_button, null);
		textView.setText(R.string.btn_ok);
		getActivityHelper().setActionBarRightLayout(textView);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array is sized exactly to the checked collection, so toArray fills this
				// array rather than allocating a new one.
				String[] hobyyArray = new String[mFragment.getChecked().size()];
				mFragment.getChecked().toArray(hobyyArray);
				Intent data = new Intent();
				data.putExtra("data", hobyyArray);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected Fragment onCreatePane() {
		mFragment = new SelectHobbyFragment();
		return mFragment;
	}

}
