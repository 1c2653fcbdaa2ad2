/*
 * Tab content for MainActivity's "me" tab: it hosts a MeFragment with the activity's action bar
 * hidden.
 */
package com.lannovo.alarm.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.MeFragment;

public class MeActivity extends BaseSinglePaneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }
    
    @Override
    protected Fragment onCreatePane() {
        return new MeFragment();
    }
}
