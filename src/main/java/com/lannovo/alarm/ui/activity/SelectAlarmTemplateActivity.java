/*
 * Shows SelectAlarmTemplateFragment for choosing an alarm template, starting from the String
 * passed as "extra_data". Tapping the action bar button returns the fragment's checked value under
 * "data" with RESULT_OK and closes the screen. Leaving by back sets no result here.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.SelectAlarmTemplateFragment;

/**
 * 选取闹钟模版Activity
 */
public class SelectAlarmTemplateActivity extends BaseSinglePaneActivity {

    /**
     * Assigned in onCreatePane so the action bar handler can read the checked template.
     */
    private SelectAlarmTemplateFragment mFragment;

    public static void launch(final Fragment fragment, final int requestCode, final String checkedItem) {
        Intent intent = new Intent(fragment.getActivity(), SelectAlarmTemplateActivity.class);
        intent.putExtra("extra_data", checkedItem);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(getString(R.string.alarms_set_cat_type));

        getActivityHelper().setActionBarBackButton(null);

        final View rightView = getLayoutInflater().inflate(
                R.layout.include_actionbar_right_text_button, null);
        ((TextView) rightView).setText(R.string.alarms_set_alarm_btn);
        getActivityHelper().setActionBarRightLayout(rightView);

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent();
                // Whatever getCheckedValue returns is placed under "data" as is, with no check
                // before finishing.
                intent.putExtra("data", mFragment.getCheckedValue());
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new SelectAlarmTemplateFragment();
        return mFragment;
    }
}
