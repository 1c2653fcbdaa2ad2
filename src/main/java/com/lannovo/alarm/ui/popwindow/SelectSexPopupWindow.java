/*
 * Popup with a two-entry wheel for choosing sex, using the same layout as the year picker.
 * setupViews binds the picker to indices 0 and 1 with their labels. Save passes the chosen index
 * straight to the listener with empty display text, and setValue preselects an index.
 */
package com.lannovo.alarm.ui.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 选择性别
 */
public class SelectSexPopupWindow extends BasePopupWindow {

    private NumberPicker mNumberPicker;
    private OnSaveListener mListener;

    public SelectSexPopupWindow(Context context) {
        super(context, R.layout.popup_select_xingzuo);
    }

    @Override
    protected void setupViews(View rootView) {
        TextView titleTxt = (TextView) rootView.findViewById(R.id.title_txt);
        titleTxt.setText(R.string.select_sex_title);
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
                    // The picker index itself is the reported value: 0 for the first label, 1 for
                    // the second.
                    mListener.onSave(mNumberPicker.getValue(), "");
                }
                dismiss();
            }
        });

        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);
        // The range 0 to 1 matches the two labels set below.
        mNumberPicker.setMaxValue(1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);
        mNumberPicker.setDisplayedValues(new String[] {"男", "女"});
    }

    public void setValue(int sex) { // 设置默认选中项
        // The value is used directly as an index, so callers pass 0 or 1.
        mNumberPicker.setValue(sex);
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mListener = listener;
    }

    public interface OnSaveListener {

        void onSave(int sexType, String displayText);
    }

}
