/*
 * Screen for changing an existing alarm passed in "extra_data". The action bar's save button
 * writes the alarm only when the fragment reports a change, then broadcasts the list change and
 * closes.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.ui.fragment.EditAlarmFragment;
import com.lannovo.alarm.util.UIHelper;

/**
 * 编辑闹钟. "extra_data" carries the Alarm.
 */
public class EditAlarmActivity extends BaseSinglePaneActivity {

    private EditAlarmFragment mFragment;

    public static void launch(Fragment fragment, Alarm alarm) {
        Intent intent = new Intent(fragment.getActivity(), EditAlarmActivity.class);
        intent.putExtra("extra_data", alarm);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.alarms_edit_title));
        getActivityHelper().setActionBarBackButton(null);
        final View rightView = getLayoutInflater().inflate(R.layout.include_actionbar_right_text_button, null);
        ((TextView) rightView).setText(R.string.alarms_set_alarm_btn);
        getActivityHelper().setActionBarRightLayout(rightView);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // If nothing changed, nothing is written or broadcast and no toast shows, but the screen
        // still closes.
        if (mFragment.isModify()) {
            Alarm alarm = mFragment.getData();
            // As when adding, ring type 1 gets its rings from the fragment's template type and
            // random list before the alarm is stored.
            if (alarm.ringToneType == 1) {
                AlarmHelper.downloadRandomRing(alarm, mFragment.getTemplateType(), mFragment.getRandomRingList());
            }
            // Unlike adding, there is no duplicate check, no server request and no
            // "cxwx.action.SET_ALARM" broadcast; only the local store and the list-change
            // broadcast happen.
            Alarms.setAlarm(this, alarm);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cxwx.action.ALARM_LIST_CHANGE"));
            UIHelper.shortToast(this, R.string.toast_alarm_modify_success);
        }
        finish();
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new EditAlarmFragment();
        return mFragment;
    }
}
