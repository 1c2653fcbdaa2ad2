/*
 * Picks an alarm label from six preset labels or from free text, and non-blank free text wins over
 * the picker. The initial value from the arguments either selects its matching preset or, if it
 * matches none, fills the text field.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.StringUtil;

import net.simonvt.numberpicker.NumberPicker;

public class SelectAlarmTemplateFragment extends BaseFragment {
    private NumberPicker mNumberPicker;
    private EditText mEditText;
    /**
     * The order must match getTemplateTypeText, which maps picker indexes back to the same labels.
     */
    private String[] values = new String[]{"起床", "喝水", "运动", "开会", "睡觉", "吃饭"};
    private String value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        value = getArguments().getString("extra_data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_alarm_template, null);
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

        mEditText = (EditText) rootView.findViewById(R.id.edit);

        // A null value leaves both the picker and the text field as set up above.
        if (value != null) {
            int position = indexOf(value);
            if (position >= 0) {
                mNumberPicker.setValue(position);
            } else {
                mEditText.setText(value);
            }
        }
    }

    public String getCheckedValue() {
        String text = mEditText.getText().toString();
        // Blank or whitespace-only text falls back to the preset at the picker index; otherwise
        // StringUtil.strip of the typed text is returned.
        if (StringUtil.isEmptyOrWhitespace(text)) {
            return getTemplateTypeText(mNumberPicker.getValue());
        } else {
            return StringUtil.strip(text);
        }
    }

    /**
     * Linear search that returns the first matching preset index, or -1 when none matches, which
     * sends the value to the text field.
     */
    private int indexOf(String value) {
        for (int i = 0; i < values.length; i++) {
            String text = values[i];
            if (StringUtil.equals(text, value)) {
                return i;
            }
        }
        return -1;
    }

    public static String getTemplateTypeText(int index) {
        // Indexes 0 to 5 give the same labels as values, and any other index, such as -1 or 6,
        // falls back to the first label.
        return index == 0 ? "起床"
                : index == 1 ? "喝水"
                : index == 2 ? "运动"
                : index == 3 ? "开会"
                : index == 4 ? "睡觉"
                : index == 5 ? "吃饭" : "起床";
    }
}
