/*
 * Lets the user pick a repeat interval of 0 to 24 whole hours plus begin and end times. The
 * interval arrives and leaves in milliseconds, but it is held and shown as an hour index into the
 * picker's labels.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.view.TimePicker;

import net.simonvt.numberpicker.NumberPicker;

public class SelectAlarmDayRepeatFragment extends BaseFragment {
    private NumberPicker mNumberPicker;
    private TimePicker mBeginTimePicker;
    private TimePicker mEndTimePicker;
    /**
     * Index 0 is the no-repeat label and index i labels an interval of i hours, so the array
     * length fixes the picker range at 0..24.
     */
    private String[] values = new String[25];
    private long value;
    private long beginTime;
    private long endTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        values[0] = "不重复";
        for (int i = 1; i < values.length; i++) {
            values[i] = "间隔" + i + "小时";
        }

        // The incoming interval is in milliseconds and is truncated to whole hours, so 7200000
        // becomes 2 and 5400000 becomes 1; zero and negative values are kept as they are.
        value = getArguments().getLong("extra_data");
        if (value > 0) {
            value = (int) (value / 3600000L);
        }
        // Absent keys read as 0.
        beginTime = getArguments().getLong("begin");
        endTime = getArguments().getLong("end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_alarm_day_repeat, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);
        mNumberPicker.setMaxValue(values.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);
        mNumberPicker.setDisplayedValues(values);
        // The hour count is used directly as the picker index.
        mNumberPicker.setValue((int) value);

        mBeginTimePicker = (TimePicker) rootView.findViewById(R.id.begin_time_picker);
        mBeginTimePicker.setData(beginTime);
        mEndTimePicker = (TimePicker) rootView.findViewById(R.id.end_time_picker);
        mEndTimePicker.setData(endTime);
    }

    public long getCheckedValue() {
        // Turns the picked index back into milliseconds in long arithmetic: index 3 gives
        // 10800000, and index 0 gives 0 for no repeat.
        return mNumberPicker.getValue() * 3600000L;
    }

    public long getBeginTime() {
        return mBeginTimePicker.getData();
    }

    public long getEndTime() {
        return mEndTimePicker.getData();
    }
}
