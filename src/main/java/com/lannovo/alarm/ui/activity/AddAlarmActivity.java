/*
 * Screen for creating an alarm. The fragment collects the alarm, and the action bar's save button
 * rejects a duplicate and starts a random-ring download when needed. It then stores the alarm
 * locally, queues a server add for a logged-in user and tells other screens through local
 * broadcasts before closing.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmHelper;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.AddAlarmFragment;
import com.lannovo.alarm.util.UIHelper;

/**
 * 添加闹钟. "extra_data" may carry the Ring to ring with.
 */
public class AddAlarmActivity extends BaseSinglePaneActivity {

    private AddAlarmFragment mFragment;

    public static void launch(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), AddAlarmActivity.class));
    }

    public static void launch(Context context, Ring ring) {
        Intent intent = new Intent(context, AddAlarmActivity.class);
        // BaseSinglePaneActivity copies this extra into the fragment's arguments.
        intent.putExtra("extra_data", ring);
        context.startActivity(intent);
    }

    /**
     * From ring detail; the detail page follows the save through "cxwx.action.SET_ALARM".
     */
    public static void launch(Context context, Ring ring, boolean fromDetail) {
        launch(context, ring);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.alarms_add_title));
        getActivityHelper().setActionBarBackButton(null);
        // Inflated without a parent and cast straight to TextView, so the layout's root must be a
        // TextView.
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
        Alarm alarm = mFragment.getData();
        // A duplicate stops the save with a toast, and nothing is stored or sent.
        if (AlarmHelper.isSameAlarm(alarm, this)) {
            UIHelper.shortToast(this, R.string.alarm_toast_same);
            return;
        }
        // Ring type 1 gets its rings from the fragment's template type and random list before the
        // alarm is stored.
        if (alarm.ringToneType == 1) {
            AlarmHelper.downloadRandomRing(alarm, mFragment.getTemplateType(), mFragment.getRandomRingList());
        }
        Alarms.addAlarm(this, alarm);
        // A logged-out user keeps the alarm only on the device; for a logged-in user the add
        // request also goes to CacheManager.
        if (Account.getInstance(this).isLogin()) {
            CacheManager.getInstance(this).register(0, ApiRequest.getAlarmAddRequest(alarm), null);
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent("cxwx.action.ALARM_LIST_CHANGE"));
        // For ring type 0 the first ring id is sent as "id". With an empty list nothing is sent,
        // which also keeps get(0) from throwing.
        if (alarm.ringToneType == 0 && !alarm.ringToneId.isEmpty()) {
            Intent intent = new Intent("cxwx.action.SET_ALARM");
            intent.putExtra("id", alarm.ringToneId.get(0));
            broadcastManager.sendBroadcast(intent);
        }
        UIHelper.shortToast(this, R.string.alarm_toast_save_success);
        finish();
    }

    @Override
    protected Fragment onCreatePane() {
        // Kept so that save can read the form; onCreatePane runs inside onCreate, before the save
        // button can be clicked.
        mFragment = new AddAlarmFragment();
        return mFragment;
    }
}
