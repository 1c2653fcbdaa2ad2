/*
 * Hosts RingVideoCutFragment for trimming a chosen video, whose path arrives in the intent as
 * "extra_data", and starts RingPublishActivity for result. When publishing reports
 * RESULT_FIRST_USER, this activity returns that same code to its own caller and finishes, so the
 * record, cut and publish screens all close together.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.RingVideoCutFragment;

import java.io.File;

/**
 * 视频剪切Activity。
 */
public class RingVideoCutActivity extends BaseSinglePaneActivity {

    /**
     * Request code for RingPublishActivity. Results carrying it are handled by the first branch of
     * onActivityResult.
     */
    public static final int REQUEST_CODE_PUBLISH = 4;

    public static void launch(final Activity activity, final int requestCode, final String videoPath) {
        Intent intent = new Intent(activity, RingVideoCutActivity.class);
        intent.putExtra("extra_data", videoPath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setActionBarTitle(getString(R.string.ring_record_video_preview_title));
        getActivityHelper().setActionBarBackButton(null);
    }

    @Override
    protected Fragment onCreatePane() {
        return new RingVideoCutFragment();
    }

    /**
     * 发起彩铃发布，发布成功后在onActivityResult中结束当前界面
     *
     * @param videoFile     视频文件
     * @param durationMills 视频时长（毫秒）
     */
    public void launchVideoRecord(final File videoFile, final long durationMills) {

        // Started for result, so this screen stays open until onActivityResult sees whether the
        // publish succeeded.
        RingPublishActivity.launchFromVideoRecord(this, REQUEST_CODE_PUBLISH,
                videoFile, durationMills);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_PUBLISH:
                // 彩铃发布成功, 直接退出
                if (resultCode == RESULT_FIRST_USER) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } // Else 失败不做处理
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
