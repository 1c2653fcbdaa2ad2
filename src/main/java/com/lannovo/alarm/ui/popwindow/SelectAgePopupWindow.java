/*
 * Popup with a wheel of years from 1900 to 2013, using the layout shared with the sex picker.
 * setupViews builds one label per year and binds the picker to their indices. Save reports min
 * plus the chosen index to the listener with empty display text, and setValue preselects a year.
 */
package com.lannovo.alarm.ui.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 选择年龄
 */
public class SelectAgePopupWindow extends BasePopupWindow {

    private NumberPicker mNumberPicker;
    /**
     * min is the first year shown, and max is exclusive: the last entry is max - 1.
     */
    private final int min = 1900;
    private final int max = 2014;
    private OnSaveListener mListener;

    public SelectAgePopupWindow(Context context) {
        super(context, R.layout.popup_select_xingzuo);
    }

    @Override
    protected void setupViews(View rootView) {
        TextView titleTxt = (TextView) rootView.findViewById(R.id.title_txt);
        titleTxt.setText(R.string.select_age_title);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The picker holds an index, so the year is min plus that index; index 88
                    // reports 1988.
                    mListener.onSave(min + mNumberPicker.getValue(), "");
                }
                dismiss();
            }
        });

        // 2014 - 1900 gives 114 labels, indices 0 to 113, each formatted with year min + i.
        String[] array = new String[max - min];
        for (int i = 0; i < array.length; i++) {
            array[i] = getContext().getResources().getString(R.string.select_age_item, i + min);
        }
        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);
        // The picker range must match the labels, so it runs from 0 to array.length - 1.
        mNumberPicker.setMaxValue(array.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);
        mNumberPicker.setDisplayedValues(array);
    }

    public void setValue(int age) { // 设置默认选中项
        // A value of 0 means no value yet and selects 1988, which is index 88. Years below 1900
        // are clamped to index 0.
        int realVal = (age == 0 ? 1988 : age);
        mNumberPicker.setValue(Math.max(realVal - min, 0));
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mListener = listener;
    }

    public interface OnSaveListener {

        void onSave(int age, String displayText);
    }

}
