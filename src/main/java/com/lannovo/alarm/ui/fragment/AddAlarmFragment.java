/*
 * Builds a fresh enabled alarm with default values each time the add screen sets up its views. It
 * applies the ring passed in the arguments under "extra_data", if there is one, then hands the
 * alarm to the base class through setData.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.model.Ring;

public class AddAlarmFragment extends BaseSetAlarmFragment {

    private Ring mRing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must return a bundle here, even when no ring is sent.
        mRing = (Ring) getArguments().getSerializable("extra_data");
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mAlarm = new Alarm();
        mAlarm.alarmTime = System.currentTimeMillis();
        mAlarm.templateType = "起床";
        mAlarm.ringToneType = 1;
        mAlarm.alarmType = 0;
        mAlarm.periodDay = null;
        mAlarm.periodDuration = null;
        mAlarm.enabled = true;
        // default snooze: 5 minutes
        mAlarm.delayTime = 5 * 60 * 1000L;
        if(mRing != null) setAlarmRingInfo(mRing);
        setData();

    }


}
