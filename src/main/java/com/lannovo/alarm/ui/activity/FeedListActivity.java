/*
 * Shows a list of feeds of one kind in a FeedListFragment, and lets the user switch kinds through
 * FeedSelectDialog. The starting kind comes from the extra_id extra and indexes TITLES for the
 * action bar text. When the dialog reports a new position, that position goes both to the fragment
 * and to showTitle, so the list and the title stay in step. The FeedCount passed at launch is read
 * again from the intent each time the dialog opens.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.FeedCount;
import com.lannovo.alarm.ui.dialog.FeedSelectDialog;
import com.lannovo.alarm.ui.fragment.FeedListFragment;

/**
 * Feeds of one kind: 0 all, 1 like each other, 2 like me, 3 I like, 4 nearby. A tap on the title
 * picks another kind.
 */
public class FeedListActivity extends BaseSinglePaneActivity {

    /**
     * Indexed directly by feed kind, so its order must match the positions the dialog reports; a
     * kind outside 0 to 4 throws in showTitle.
     */
    private static final int[] TITLES = {
            R.string.feed_title_all, R.string.feed_title_like_both, R.string.feed_title_like_me,
            R.string.feed_title_me_like, R.string.feed_title_nearby
    };

    private FeedListFragment mFragment;

    /**
     * The type selects the first list shown and becomes the first title; the count is not used
     * here and is later handed to the selection dialog.
     */
    public static void luanch(Context context, int type, FeedCount count) {
        Intent intent = new Intent(context, FeedListActivity.class);
        intent.putExtra("extra_id", type);
        intent.putExtra("extra_data", count);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarBackButton(null);
        showTitle(getIntent().getIntExtra("extra_id", 0));
        getActivityHelper().getActionBarTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedSelectDialog dialog = new FeedSelectDialog(FeedListActivity.this);
                // The dialog starts from the fragment's current kind rather than the launch extra,
                // since the user may already have switched kinds.
                dialog.setCurrentType(mFragment.getCurrentType());
                dialog.setCount((FeedCount) getIntent().getSerializableExtra("extra_data"));
                dialog.setOnChangeListener(new FeedSelectDialog.OnChangeListener() {
                    @Override
                    public void onChange(int position) {
                        mFragment.changeType(position);
                        showTitle(position);
                    }
                });
                dialog.show();
            }
        });
    }

    private void showTitle(int type) {
        getActivityHelper().setActionBarTitle(getString(TITLES[type]));
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new FeedListFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment sees back first and returns true when it has handled it; only a false
        // return closes the activity.
        if (!mFragment.onBackPressed()) {
            finish();
        }
    }
}
