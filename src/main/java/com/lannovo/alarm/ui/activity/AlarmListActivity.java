/*
 * Hosts the alarm list with the action bar hidden. When GuideHelper reports the "guide_alarm"
 * guide as pending, it also launches the guide alarm screen over the list.
 */
package com.lannovo.alarm.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.AlarmListFragment;
import com.lannovo.alarm.util.GuideHelper;

/**
 * The alarms tab. On first use it opens the experience alarm first.
 */
public class AlarmListActivity extends BaseSinglePaneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
        if (GuideHelper.isGuide("guide_alarm")) {
            GuideAlarmActivity.launch(this);
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return new AlarmListFragment();
    }
}
