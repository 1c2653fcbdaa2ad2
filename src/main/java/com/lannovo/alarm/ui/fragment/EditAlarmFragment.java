/*
 * Edits an existing alarm received as the "extra_data" argument and reuses the shared
 * alarm-setting screen from its base class. onCreate copies the original times, period, template
 * and ring tone fields into mOld fields, so isModify can later compare them with mAlarm as the
 * user edits it. setupViews adds a delete button and an enable/disable toggle, and both write
 * through Alarms and send the local broadcast "cxwx.action.ALARM_LIST_CHANGE". When no alarm is
 * passed, the activity is finished.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;

import java.util.Calendar;

/**
 * 编辑闹钟
 */
public class EditAlarmFragment extends BaseSetAlarmFragment {

    /**
     * Snapshot of the alarm as loaded, read only by isModify. For the ring tone list, only the
     * first id is kept.
     */
    private long mOldAlarmTime;
    private long mOldTimeBegin;
    private long mOldTimeEnd;
    private String mOldPeriodDuration;
    private String mOldPeriodDay;
    private String mOldTemplateType;
    private int mOldRingToneType;
    private String mOldRingToneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlarm = (Alarm) getArguments().getSerializable("extra_data");
        if (mAlarm == null) {
            getActivity().finish();
        } else {
            mOldAlarmTime = mAlarm.alarmTime;
            mOldTimeBegin = mAlarm.timeBegin;
            mOldTimeEnd = mAlarm.timeEnd;

            mOldPeriodDuration = mAlarm.periodDuration;
            mOldPeriodDay = mAlarm.periodDay;
            mOldTemplateType = mAlarm.templateType;
            mOldRingToneType = mAlarm.ringToneType;
            // A null or empty ring tone list leaves mOldRingToneId null.
            if (mAlarm.ringToneId != null && mAlarm.ringToneId.size() > 0) {
                mOldRingToneId = mAlarm.ringToneId.get(0);
            }
        }
    }

    /**
     * Returns true on the first difference it finds. For the three times, only hour and minute of
     * day are compared, so 07:30 on two different dates counts as unchanged. Period, template and
     * ring tone type are compared next, and the first ring tone id is compared last.
     */
    public boolean isModify() {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(mOldAlarmTime);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(mAlarm.alarmTime);
        if (c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)
                || c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)) {
            return true;
        }

        c1.setTimeInMillis(mOldTimeBegin);
        c2.setTimeInMillis(mAlarm.timeBegin);
        if (c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)
                || c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)) {
            return true;
        }

        c1.setTimeInMillis(mOldTimeEnd);
        c2.setTimeInMillis(mAlarm.timeEnd);
        if (c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)
                || c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)) {
            return true;
        }

        if (!StringUtil.equals(mOldPeriodDuration, mAlarm.periodDuration)
                || !StringUtil.equals(mOldPeriodDay, mAlarm.periodDay)
                || !StringUtil.equals(mOldTemplateType, mAlarm.templateType) || mOldRingToneType != mAlarm.ringToneType) {
            return true;
        }

        // Any difference in ringToneType has already returned true, so here both types are equal.
        // The first tone id is compared only when that type is 0.
        if (mOldRingToneType == 0) {
            String newRingToneId = null;
            if (mAlarm.ringToneId != null && mAlarm.ringToneId.size() > 0) {
                newRingToneId = mAlarm.ringToneId.get(0);
            }
            if (!StringUtil.equals(mOldRingToneId, newRingToneId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        // Deletes the alarm by _id, broadcasts the list change, finishes the activity and shows a
        // toast using the button's context.
        mDeleteButton.setVisibility(View.VISIBLE);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alarms.deleteAlarm(v.getContext(), mAlarm._id);
                LocalBroadcastManager.getInstance(v.getContext())
                        .sendBroadcast(new Intent("cxwx.action.ALARM_LIST_CHANGE"));
                getActivity().finish();
                UIHelper.shortToast(v.getContext(), R.string.alarm_toast_delete_success);
            }
        });

        mCancelButtonRootView.setVisibility(View.VISIBLE);
        mCancelButtonRootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the in-memory flag first and then persists it with enableAlarm. The label
                // and the toast both follow the new value.
                mAlarm.enabled = !mAlarm.enabled;
                Alarms.enableAlarm(v.getContext(), mAlarm._id, mAlarm.enabled, true);
                changeCancelButttonStatus();
                LocalBroadcastManager.getInstance(v.getContext())
                        .sendBroadcast(new Intent("cxwx.action.ALARM_LIST_CHANGE"));
                if (mAlarm.enabled) {
                    UIHelper.shortToast(v.getContext(), R.string.alarm_toast_enable_success);
                } else {
                    UIHelper.shortToast(v.getContext(), R.string.alarm_toast_cancel_success);
                }
            }
        });
        // Sets the initial label to match the loaded alarm's enabled state.
        changeCancelButttonStatus();

        // setData runs only after the delete and cancel buttons have been set up.
        setData();
    }

    /**
     * The label names the available action: "cancel" while the alarm is enabled and "open" while
     * it is disabled.
     */
    private void changeCancelButttonStatus() {
        if (mAlarm.enabled) {
            mCancelButton.setText(R.string.alarms_set_btn_cancel);
        } else {
            mCancelButton.setText(R.string.alarms_set_btn_open);
        }
    }
}
