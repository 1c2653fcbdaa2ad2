/*
 * Hosts the audio recording pane and an action-bar next button that leads to publishing. The
 * recording fragment calls showNextButton with the finished file and its length, or hideNextButton
 * to withdraw it. The kept file feeds the publish screen and also decides whether back asks before
 * leaving. Publishing runs as a child activity under REQUEST_CODE_PUBLISH, and a RESULT_FIRST_USER
 * result ends this screen.
 */
package com.lannovo.alarm.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.RingRecordFragment;
import com.lannovo.alarm.util.UIHelper;

import java.io.File;

/**
 * 录音界面：录好（不少于5秒）后右上角出现“下一步”，进入发布。发布成功（RESULT_FIRST_USER）后关闭。
 */
public class RingRecordActivity extends BaseSinglePaneActivity {

    public static final int REQUEST_CODE_PUBLISH = 4;

    private View mNextButton;

    private File mRecordFile;

    private long mDurationMills;

    /**
     * 发布需要登录，未登录时先去登录。
     */
    public static void launch(Context context) {
        // Without a login, this call opens only the login screen and starts no recording screen.
        if (!Account.getInstance(context).isLogin()) {
            LoginActivity.launch(context);
            return;
        }
        context.startActivity(new Intent(context, RingRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(R.string.ring_record_title));
        getActivityHelper().setActionBarBackButton(null);

        // Inflated without a parent and kept hidden until showNextButton reports a usable
        // recording.
        mNextButton = getLayoutInflater().inflate(R.layout.include_ring_record_actionbar_right_buttons, null);
        mNextButton.setVisibility(View.GONE);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file and length stored by showNextButton go to the publish screen, and its
                // result comes back to onActivityResult under REQUEST_CODE_PUBLISH.
                RingPublishActivity.launchFromRadioRecord(RingRecordActivity.this, REQUEST_CODE_PUBLISH,
                        mRecordFile, mDurationMills);
            }
        });
        getActivityHelper().setActionBarRightLayout(mNextButton);
    }

    @Override
    protected Fragment onCreatePane() {
        return new RingRecordFragment();
    }

    /**
     * Called with a finished recording; the stored file and length are what the next button
     * publishes, and the file is what makes back ask before leaving.
     */
    public void showNextButton(File recordFile, long durationMills) {
        mRecordFile = recordFile;
        mDurationMills = durationMills;
        mNextButton.setVisibility(View.VISIBLE);
    }

    public void hideNextButton() {
        // Clearing the file also turns off the back confirmation; mDurationMills is left as it is
        // but is only ever sent together with a file.
        mRecordFile = null;
        mNextButton.setVisibility(View.GONE);
    }

    /**
     * 有录好的录音时，退出前先确认。
     */
    @Override
    public void onBackPressed() {
        if (mRecordFile == null) {
            super.onBackPressed();
            return;
        }
        // Confirming finishes the screen, while the cancel side passes no listener.
        UIHelper.showDialog(this, R.string.ring_record_dialog_cancel_message, R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, R.string.btn_cancel, null);
    }

    /**
     * 录音发布、视频录制或剪辑发布成功后都以RESULT_FIRST_USER返回，录制流程随之结束。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
