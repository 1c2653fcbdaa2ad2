/*
 * Shows one photo feed in a FeedPhotoDetailFragment, under a fixed title and with a back button.
 * It can be started with the full Feed and its Ext, or with only a feed id. The two launchers put
 * different extras, extra_data with extra_ext or extra_id alone, and the activity itself reads
 * none of them.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.ui.fragment.FeedPhotoDetailFragment;

/**
 * A photo feed with its comments.
 */
public class FeedPhotoDetailActivity extends BaseSinglePaneActivity {

    private FeedPhotoDetailFragment mFragment;

    public static void launch(Context context, Feed feed, Ext ext) {
        Intent intent = new Intent(context, FeedPhotoDetailActivity.class);
        intent.putExtra("extra_data", feed);
        intent.putExtra("extra_ext", ext);
        context.startActivity(intent);
    }

    /**
     * Puts only extra_id, so extra_data and extra_ext are absent on this path.
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, FeedPhotoDetailActivity.class);
        intent.putExtra("extra_id", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.feed_photo_detail_title));
        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new FeedPhotoDetailFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // Back is offered to the fragment first; the activity finishes only when the fragment does
        // not handle it.
        if (!mFragment.onBackPressed()) {
            finish();
        }
    }
}
