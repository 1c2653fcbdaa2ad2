/*
 * Screen that hosts a LockSetupFragment with its action bar hidden. It is opened either plainly
 * through launch or, through launchEdit, with a boolean extra that marks a modify request.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.ui.fragment.LockSetupFragment;

public class LockSetupActivity extends BaseSinglePaneActivity {
    /**
     * Sets "extra_modify" to true, which nothing in this class reads; launch leaves that extra
     * absent altogether.
     */
    public static void launchEdit(Context context) {
        Intent intent = new Intent(context, LockSetupActivity.class);
        intent.putExtra("extra_modify", true);
        context.startActivity(intent);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, LockSetupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }

    @Override
    protected Fragment onCreatePane() {
        return new LockSetupFragment();
    }
}
