/*
 * Hosts GuideAlarmFragment full screen with the action bar hidden. The activity adds no back
 * handling and sets no result, so all behaviour beyond the bare shell lives in the fragment.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.GuideAlarmFragment;

/**
 * Hosts the experience alarm countdown; the fragment finishes it.
 */
public class GuideAlarmActivity extends BaseSinglePaneActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, GuideAlarmActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }

    @Override
    protected Fragment onCreatePane() {
        return new GuideAlarmFragment();
    }
}
