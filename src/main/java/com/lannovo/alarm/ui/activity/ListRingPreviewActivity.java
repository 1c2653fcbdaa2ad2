/*
 * Plays a full-screen preview of one ring with the action bar hidden. onCreatePane reads the Ring
 * from extra_data and picks the fragment by its resource type. A missing ring, or any type other
 * than the video constant, falls back to the audio fragment. Both fragments share
 * BaseListRingPreviewFragment, so back handling goes through that common type.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.BaseListRingPreviewFragment;
import com.lannovo.alarm.ui.fragment.ListAudioRingPreviewFragment;
import com.lannovo.alarm.ui.fragment.ListVideoRingPreviewFragment;

/**
 * 全屏预览彩铃：视频彩铃用视频页，其余用音频页。
 */
public class ListRingPreviewActivity extends BaseSinglePaneActivity {

    private BaseListRingPreviewFragment mFragment;

    public static void launch(Context context, Ring ring) {
        Intent intent = new Intent(context, ListRingPreviewActivity.class);
        intent.putExtra("extra_is_preview", true);
        intent.putExtra("extra_data", ring);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarVisibility(View.GONE);
    }

    @Override
    protected Fragment onCreatePane() {
        Ring ring = (Ring) getIntent().getSerializableExtra("extra_data");
        if (ring != null && Ring.RES_TYPE_VIDEO.equals(ring.mResourceType)) {
            mFragment = new ListVideoRingPreviewFragment();
        } else {
            mFragment = new ListAudioRingPreviewFragment();
        }
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the fragment reports that it cannot go back; otherwise the
        // fragment handles it, and the activity itself never calls finish here.
        if (mFragment.canBackPressed()) {
            mFragment.onBackPressed();
        }
    }
}
