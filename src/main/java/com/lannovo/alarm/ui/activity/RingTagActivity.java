/*
 * Lists the rings under one tag: launch puts the tag string under "extra_data", onCreate reads it
 * back as the action bar title, and RingTagFragment supplies the list.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.ui.fragment.RingTagFragment;

/**
 * 标签彩铃列表，标题为标签名。
 */
public class RingTagActivity extends BaseSinglePaneActivity {

    public static void launch(Context context, String tag) {
        Intent intent = new Intent(context, RingTagActivity.class);
        intent.putExtra("extra_data", tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is null when the activity was started without the "extra_data" string.
        getActivityHelper().setActionBarTitle(getIntent().getStringExtra("extra_data"));
        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        return new RingTagFragment();
    }
}
