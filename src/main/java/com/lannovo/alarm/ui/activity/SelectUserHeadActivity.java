/*
 * Reuses the photo chooser with its own layout and hands the chosen path to the listener held by
 * AlarmApplication instead of putting it in a result intent, so the caller's onActivityResult
 * receives no path.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;

/**
 * Picks a new head image. The chosen file goes to the application's head-select listener, which
 * the caller set before launching, not back through onActivityResult.
 */
public class SelectUserHeadActivity extends SelectPhotoActivity {

	public static void launch(Fragment fragment, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), SelectUserHeadActivity.class);
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_select_userhead;
	}

	@Override
	protected void onSelect(String path) {
		AlarmApplication.OnUserHeadSelectListener listener = AlarmApplication.getInstance().getOnUserHeadSelectListener();
		// A null path or a missing listener simply closes the screen.
		if (path != null && listener != null) {
			listener.onSelect(path);
		}
		finish();
	}
}
