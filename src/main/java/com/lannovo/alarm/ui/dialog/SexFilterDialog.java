/*
 * Shows a small popup near the top-left corner for choosing between a girls-only and a boys-only
 * filter, with girls selected by default. mGirlChecked is the single state. Clicks flip it,
 * restyle both options through changeCheckedStatus, notify the listener and close the dialog.
 */
package com.lannovo.alarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.DensityUtil;

public class SexFilterDialog extends Dialog {

    public interface OnFilterChangeListener {
        void onChange(boolean checkedGirl);
    }

    public OnFilterChangeListener mListener;
    private boolean mGirlChecked = true;
    private TextView mGirlView;
    private TextView mBoyView;

    public SexFilterDialog(Context context) {
        super(context, R.style.Theme_Dialog_Popup);

        WindowManager.LayoutParams wp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
        // The popup is offset 5dp from the left and overlaps the action bar by 4dp.
        wp.x = DensityUtil.dip2px(context, 5);
        wp.y = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height) - DensityUtil.dip2px(context, 4);
        onWindowAttributesChanged(wp);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sex_filter);

        mGirlView = (TextView) findViewById(R.id.only_girl);
        mBoyView = (TextView) findViewById(R.id.only_boy);
        mGirlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the option that is already selected does nothing: there is no callback
                // and no dismiss.
                if (!mGirlChecked) {
                    mGirlChecked = true;
                    changeCheckedStatus();
                    if (mListener != null) {
                        mListener.onChange(mGirlChecked);
                    }
                    dismiss();
                }
            }
        });
        mBoyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGirlChecked) {
                    mGirlChecked = false;
                    changeCheckedStatus();
                    if (mListener != null) {
                        mListener.onChange(mGirlChecked);
                    }
                    dismiss();
                }
            }
        });
        changeCheckedStatus();

    }

    /**
     * The selected option gets its focused icon and accent color, and the other gets its normal
     * icon and gray. Both views are always updated together.
     */
    private void changeCheckedStatus() {
        if (mGirlChecked) {
            mGirlView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sex_filter_girl_focused, 0, 0, 0);
            mBoyView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sex_filter_boy_normal, 0, 0, 0);
            mGirlView.setTextColor(0xFFFE7B7B);
            mBoyView.setTextColor(0xFFADADAD);
        } else {
            mGirlView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sex_filter_girl_normal, 0, 0, 0);
            mBoyView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sex_filter_boy_focused, 0, 0, 0);
            mGirlView.setTextColor(0xFFADADAD);
            mBoyView.setTextColor(0xFFFE7B7B);
        }

    }

    /**
     * This only updates the flag; the views pick it up in onCreate or on the next click, so it
     * should be called before the first show.
     */
    public void setCheckedGirl(boolean checkedGirl) {
        mGirlChecked = checkedGirl;
    }

    public boolean isCheckedGirl() {
        return mGirlChecked;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener l) {
        mListener = l;
    }
}
