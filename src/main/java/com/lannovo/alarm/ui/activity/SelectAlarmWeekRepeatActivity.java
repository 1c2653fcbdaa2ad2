/*
 * Shows SelectAlarmWeekRepeatFragment for choosing repeat dates, starting from the list passed as
 * "extra_data". The action bar button copies the fragment's checked collection into a String
 * array, returns it under "data" with RESULT_OK and closes the screen. Callers therefore send a
 * List but receive a String[].
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.SelectAlarmWeekRepeatFragment;

import java.io.Serializable;
import java.util.List;

/**
 * 选取重复日期Activity
 */
public class SelectAlarmWeekRepeatActivity extends BaseSinglePaneActivity {

    /**
     * Assigned in onCreatePane so the action bar handler can read the checked dates.
     */
    private SelectAlarmWeekRepeatFragment mFragment;

    public static void launch(final Fragment fragment, final int requestCode, final List<String> checkedItems) {
        Intent intent = new Intent(fragment.getActivity(), SelectAlarmWeekRepeatActivity.class);
        // The cast selects the Serializable overload of putExtra. A List implementation that is
        // not Serializable throws ClassCastException here.
        intent.putExtra("extra_data", (Serializable) checkedItems);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(getString(R.string.alarms_select_week_repeat_title));

        getActivityHelper().setActionBarBackButton(null);

        final View rightView = getLayoutInflater().inflate(R.layout.include_actionbar_right_text_button, null);
        ((TextView) rightView).setText(R.string.alarms_set_alarm_btn);
        getActivityHelper().setActionBarRightLayout(rightView);

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The array is sized from getChecked().size() and then filled by toArray. With
                // nothing checked, the result is an empty array rather than null.
                String[] checkedDateArray = new String[mFragment.getChecked().size()];
                mFragment.getChecked().toArray(checkedDateArray);

                Intent intent = new Intent();
                intent.putExtra("data", checkedDateArray);
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new SelectAlarmWeekRepeatFragment();
        return mFragment;
    }
}
