/*
 * Shows SelectAlarmRingFragment under a titled action bar with a back button. launch passes the
 * checked ring id, the template type and a list of random rings as extras, and this activity adds
 * no result handling of its own.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.SelectAlarmRingFragment;

import java.io.Serializable;
import java.util.List;

/**
 * 闹钟铃声选择页面Activity
 */
public class SelectAlarmRingActivity extends BaseSinglePaneActivity {

    public static void launch(final Fragment fragment, final int requestCode, final long checkedItem,
                              final String templateType, final List<Ring> randomRingList) {
        Intent intent = new Intent(fragment.getActivity(), SelectAlarmRingActivity.class);
        // The checked item is a long id, stored under "extra_data" as with the other selection
        // screens.
        intent.putExtra("extra_data", checkedItem);
        intent.putExtra("extra_template_type", templateType);
        // The cast selects the Serializable overload of putExtra. A List implementation that is
        // not Serializable throws ClassCastException here, while null passes through.
        intent.putExtra("random_ring_list", (Serializable) randomRingList);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(getString(R.string.alarms_select_ring));

        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        return new SelectAlarmRingFragment();
    }
}
