/*
 * Builds the ringing screen. It lets the window show over the lock screen and turn the display on,
 * then reads the alarm from its intent. It picks the video or audio preview fragment by the ring's
 * resource type, hands it the ring, alarm and ring time, and adds it. On destroy it removes the
 * alarm's notification, and back presses go to the fragment.
 */
package com.lannovo.alarm.alarmclock;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.BaseListRingPreviewFragment;
import com.lannovo.alarm.ui.fragment.ListAudioRingPreviewFragment;
import com.lannovo.alarm.ui.fragment.ListVideoRingPreviewFragment;

/**
 * The ringing screen, shown over the lock screen. Extras: "intent.extra.alarm" (Alarm) and
 * "extra_alarm_time" (ms). It plays the alarm's ring in the audio or video preview fragment.
 */
public class AlarmAlertFullScreenActivity extends FragmentActivity {

    private BaseListRingPreviewFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment needs setAlarmData before it is created, so a restored one is not wanted;
        // a fresh one is added below.
        super.onCreate(null);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; the window flags below cover
        // older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_alert_fullscreen);

        Alarm alarm = (Alarm) getIntent().getSerializableExtra("intent.extra.alarm");
        // Without an alarm there is nothing to ring, so the screen closes at once; onDestroy then
        // finds no alarm either.
        if (alarm == null) {
            finish();
            return;
        }
        // Falls back to now when the sender gave no time.
        long alarmTime = getIntent().getLongExtra("extra_alarm_time", System.currentTimeMillis());
        Ring ring = alarm.getRing(this);
        if (Ring.RES_TYPE_VIDEO.equals(ring.mResourceType)) {
            mFragment = new ListVideoRingPreviewFragment();
        } else {
            mFragment = new ListAudioRingPreviewFragment();
        }
        // The fragment reads these in onCreate, so they are set before it is added.
        mFragment.setAlarmData(ring, alarm, alarmTime);
        Bundle args = new Bundle();
        args.putBoolean("extra_is_preview", false);
        args.putBoolean("extra_launch_alarm_list", true);
        mFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.root_container, mFragment).commit();
    }

    @Override
    protected void onDestroy() {
        Alarm alarm = (Alarm) getIntent().getSerializableExtra("intent.extra.alarm");
        // Uses the same id that AlarmReceiver gave the full-screen notification, so the
        // notification goes away with the screen.
        if (alarm != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(alarm._id);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a fragment, back works as usual. With one, back reaches the fragment only when
        // canBackPressed() is true; otherwise the press is ignored and the screen stays.
        if (mFragment == null) {
            super.onBackPressed();
        } else if (mFragment.canBackPressed()) {
            mFragment.onBackPressed();
        }
    }
}
