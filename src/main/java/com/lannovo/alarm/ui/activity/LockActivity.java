/*
 * Hosts LockFragment full screen with the action bar hidden. The activity passes no extras and
 * keeps no state, so the password check and what follows it are left entirely to the fragment.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.LockFragment;

/**
 * Asks for the password before the main screen.
 */
public class LockActivity extends BaseSinglePaneActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, LockActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }

    @Override
    protected Fragment onCreatePane() {
        return new LockFragment();
    }
}
