/*
 * Shows the received comments in a single fragment and offers each back press to that fragment
 * first.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.CommentsFragment;

/**
 * 收到的评论列表。
 */
public class CommentsActivity extends BaseSinglePaneActivity {

    private CommentsFragment mFragment;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, CommentsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.comment));
        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        // Kept so onBackPressed can ask the fragment; it is created in onCreate, before any back
        // press can happen.
        mFragment = new CommentsFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // An open reply bar closes first.
        if (!mFragment.onBackPressed()) {
            // Normal back handling, which may forward to a parent activity, runs only when the
            // fragment returns false.
            super.onBackPressed();
        }
    }
}
