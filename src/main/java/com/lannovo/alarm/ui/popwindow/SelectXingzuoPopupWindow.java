/*
 * Shows a popup wheel of the twelve horoscope names. setupViews fills the names and the picker,
 * and setValue moves the wheel. Save passes the picked index and its name to the OnSaveListener
 * and then dismisses; cancel only dismisses.
 */
package com.lannovo.alarm.ui.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.GlobalUtil;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 选择星座
 */
public class SelectXingzuoPopupWindow extends BasePopupWindow {

    /**
     * Assigned in setupViews, which runs inside the super constructor, so no initializers here.
     */
    private NumberPicker mNumberPicker;
    private String[] mNames;
    /**
     * Null until set; save then just dismisses.
     */
    private OnSaveListener mListener;

    public SelectXingzuoPopupWindow(Context context) {
        super(context, R.layout.popup_select_xingzuo);
    }

    @Override
    protected void setupViews(View rootView) {
        TextView titleTxt = (TextView) rootView.findViewById(R.id.title_txt);
        titleTxt.setText(R.string.select_xingzuo_title);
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
                    int index = mNumberPicker.getValue();
                    // The listener gets the 0-based picker index, which is one below the horoscope
                    // value, together with its name.
                    mListener.onSave(index, mNames[index]);
                }
                dismiss();
            }
        });

        // Horoscope values run 1..12; picker index i is horoscope i + 1.
        mNames = new String[12];
        for (int i = 0; i < mNames.length; i++) {
            mNames[i] = GlobalUtil.getUserXingzuoText(i + 1);
        }
        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.number_picker);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(mNames.length - 1);
        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);
        // The twelve names cover the range 0..11 exactly, one label per picker value.
        mNumberPicker.setDisplayedValues(mNames);
    }

    /**
     * An unset horoscope comes in as -1 and selects the first item.
     */
    public void setValue(int index) {
        // Values above 11 select the last item; for example, 15 gives 11.
        mNumberPicker.setValue(Math.max(0, Math.min(index, mNames.length - 1)));
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mListener = listener;
    }

    public interface OnSaveListener {

        void onSave(int index, String text);
    }

}
