/*
 * Lets the user pick a repeat day value in SelectAlarmDayRepeatFragment and returns it with
 * RESULT_OK when the action bar button is tapped. The caller passes the current value and time
 * window as "extra_data", "begin" and "end". The result carries "data", plus "begin" and "end"
 * when a window is required. A positive day value needs a window longer than one hour; otherwise a
 * toast is shown and the screen stays open.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.SelectAlarmDayRepeatFragment;
import com.lannovo.alarm.util.UIHelper;

/**
 * 选取重复日Activity
 */
public class SelectAlarmDayRepeatActivity extends BaseSinglePaneActivity {

    /**
     * Assigned in onCreatePane so the action bar handler can read the checked value and times from
     * it.
     */
    private SelectAlarmDayRepeatFragment mFragment;

    public static void launch(final Fragment fragment, final int requestCode, final long checkedItem, final long timeBegin, final long timeEnd) {
        Intent intent = new Intent(fragment.getActivity(), SelectAlarmDayRepeatActivity.class);
        intent.putExtra("extra_data", checkedItem);
        intent.putExtra("begin", timeBegin);
        intent.putExtra("end", timeEnd);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(getString(R.string.alarms_select_day_repeat_title));

        getActivityHelper().setActionBarBackButton(null);

        final View rightView = getLayoutInflater().inflate(R.layout.include_actionbar_right_text_button, null);
        ((TextView) rightView).setText(R.string.alarms_set_alarm_btn);
        getActivityHelper().setActionBarRightLayout(rightView);

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The result is returned only through this button. Leaving by back sets no result
                // here.
                long checkedDay = mFragment.getCheckedValue();

                // 不需要时间
                if (checkedDay <= 0L) {
                    Intent intent = new Intent();
                    intent.putExtra("data", checkedDay);
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    final long timeBegin = mFragment.getBeginTime();
                    final long timeEnd = mFragment.getEndTime();

                    // 需要时间，判断时间是否有效（结束时间 - 开始时间 大于1h）
                    if (timeBegin < timeEnd && timeEnd - timeBegin > 60 * 60 * 1000) {
                        Intent intent = new Intent();
                        intent.putExtra("data", checkedDay);
                        intent.putExtra("begin", timeBegin);
                        intent.putExtra("end", timeEnd);
                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        UIHelper.shortToast(view.getContext(),
                                R.string.alarms_select_day_repeat_time_invalid_toast);
                    }
                }
            }
        });
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new SelectAlarmDayRepeatFragment();
        return mFragment;
    }
}
