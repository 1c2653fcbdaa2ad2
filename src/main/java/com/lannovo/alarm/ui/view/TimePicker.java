/*
 * Builds a 12-hour time selector from three NumberPicker wheels plus two one-value spacer wheels,
 * and converts between a millisecond time and a morning/afternoon, hour and minute choice. setData
 * spreads a time across the wheels. A change on any of the three real wheels calls onValueChange,
 * which rebuilds a time with getData and hands it to the listener if one is set.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.lannovo.alarm.R;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class TimePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {
	
	private NumberPicker mAmPmView;
	private NumberPicker mHourView;
	private NumberPicker mMinuteView;
	private OnChangeListener mListener;

	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimePicker(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.time_picker, this);
		
		// The spacer wheels hold a single blank value and have no listener, so they only pad the
		// layout.
		NumberPicker spaceView1 = (NumberPicker) findViewById(R.id.space1);
		spaceView1.setMinValue(0);
		spaceView1.setMaxValue(0);
		spaceView1.setDisplayedValues(new String[] {" "});
		NumberPicker spaceView2 = (NumberPicker) findViewById(R.id.space2);
		spaceView2.setMinValue(0);
		spaceView2.setMaxValue(0);
		spaceView2.setDisplayedValues(new String[] {" "});
		
		mAmPmView = (NumberPicker) findViewById(R.id.ampm);
		mAmPmView.setMinValue(0);
		mAmPmView.setMaxValue(1);
		// Index 0 is morning and index 1 is afternoon; getData adds 12 hours for index 1.
		mAmPmView.setDisplayedValues(new String[] {"上午", "下午"});
		mAmPmView.setOnValueChangedListener(this);
		mHourView = (NumberPicker) findViewById(R.id.hour);
		mHourView.setMinValue(1);
		mHourView.setMaxValue(12);
		mHourView.setOnValueChangedListener(this);
		mMinuteView = (NumberPicker) findViewById(R.id.minute);
		mMinuteView.setMinValue(0);
		mMinuteView.setMaxValue(59);
		mMinuteView.setOnValueChangedListener(this);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Only the am/pm, hour and minute wheels reach this method, because only they register
		// this listener.
		if (mListener != null) {
			mListener.onChange(getData());
		}
	}

	public void setOnChangeListener(OnChangeListener l) {
		mListener = l;
	}
	
	/**
	 * Noon stays in the morning slot as hour 12; 13:05 becomes afternoon 1:05 and 00:05 afternoon
	 * 12:05.
	 */
	public void setData(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int ampm = calendar.get(Calendar.AM_PM);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		if (hour == 12) {
			ampm = 0;
		} else if (hour == 0) {
			// Midnight is afternoon 12, which getData turns back into 00:xx.
			ampm = 1;
			hour = 24;
		}
		
		if (ampm == 0) {
			mAmPmView.setValue(0);
		} else {
			mAmPmView.setValue(1);
			// Afternoon hours 13 to 24 become wheel values 1 to 12, which fits the hour wheel's
			// range.
			hour -= 12;
		}
		
		mHourView.setValue(hour);
		mMinuteView.setValue(minute);
	}
	
	public long getData() {
		int ampm = mAmPmView.getValue();
		int hour = mHourView.getValue();
		if (ampm == 1) {
			// Afternoon 12 gives hour 24, which a lenient Calendar (the default) rolls over to 00
			// of the following day; morning 12 stays 12, which is noon.
			hour = 12 + hour;
		}
		int minute = mMinuteView.getValue();
		
		// Keeps today's date and the current seconds and milliseconds, replacing only hour and
		// minute; morning 8:30 becomes today at 08:30 plus the current seconds.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}

	public static interface OnChangeListener {
		void onChange(long value);
	}
}
