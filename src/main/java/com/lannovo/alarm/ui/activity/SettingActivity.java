/*
 * Shows SettingFragment as the single pane under a titled action bar with a back button; launch
 * starts it from any context.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.SettingFragment;

public class SettingActivity extends BaseSinglePaneActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.setting_title));
        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        return new SettingFragment();
    }
}
