/*
 * Records or picks a video for a ring by swapping RingVideoRecordFragment and
 * RingVideoRecordPreviewFragment in root_container as recording finishes or is redone. The
 * fragments call the public methods here to switch screens, toggle the camera switch and back
 * buttons, and start publishing. A picked video is checked and handed to RingVideoCutActivity.
 * Both the cut and publish screens report success with RESULT_FIRST_USER, which this activity
 * passes back to its own caller before finishing. Back presses are ignored while the back button
 * is hidden, and need confirmation while a preview is shown.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.fragment.RingVideoRecordFragment;
import com.lannovo.alarm.ui.fragment.RingVideoRecordPreviewFragment;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.VideoHelper;
import com.yixia.camera.MediaRecorderBase;
import com.yixia.camera.model.MediaObject;

import java.io.File;
import java.util.List;

/**
 * 视频录制主Activity，提供视频录制和选择功能。
 */
public class RingVideoRecordActivity extends BaseActivity {

    /**
     * Request codes for the picker, cut and publish screens. Each one has its own branch in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_VIDEO = 2;
    public static final int REQUEST_CODE_CUT_VIDEO = 3;
    public static final int REQUEST_CODE_PUBLISH = 4;

    public static void launch(final Activity activity, final int requestCode) {
        Intent intent = new Intent(activity, RingVideoRecordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * After onCreate and after each swap, exactly one of these two fields is non-null, matching
     * the fragment on screen. onBackPressed uses mPreviewFragment to decide whether to ask for
     * confirmation.
     */
    private RingVideoRecordFragment mRecordFragment;
    private RingVideoRecordPreviewFragment mPreviewFragment;

    private View mCameraSwitchButton;

    /**
     * Read once in onCreate. showCameraSwitchButton checks it so that devices without a front
     * camera never see the button.
     */
    private boolean mIsSupportFrontCamera;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // 设置为常亮模式
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_singlepane_empty);

        getActivityHelper().setActionBarTitle(getString(R.string.ring_record_video_title));

        getActivityHelper().setActionBarBackButton(null);

        final View rightView = getLayoutInflater().inflate(
                R.layout.include_ring_video_record_actionbar_right_buttons, null);
        getActivityHelper().setActionBarRightLayout(rightView);

        // 操作并初始化【摄像头切换按钮】
        mCameraSwitchButton = rightView;

        mIsSupportFrontCamera = MediaRecorderBase.isSupportFrontCamera();

        if (mIsSupportFrontCamera) {
            mCameraSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mRecordFragment.switchCamera();
                }
            });
        } else {
            mCameraSwitchButton.setVisibility(View.GONE);
        }

        // After recreation, the fragment manager has already restored the previous fragment.
        // Reusing it and returning early avoids stacking a second fragment in root_container.
        if (savedInstanceState != null) {
            final Fragment restored = getSupportFragmentManager().findFragmentById(R.id.root_container);
            if (restored instanceof RingVideoRecordFragment) {
                mRecordFragment = (RingVideoRecordFragment) restored;
                return;
            } else if (restored instanceof RingVideoRecordPreviewFragment) {
                mPreviewFragment = (RingVideoRecordPreviewFragment) restored;
                // The action bar view is inflated again in this onCreate and is only hidden here
                // when there is no front camera. A restored preview therefore has to hide the
                // button explicitly.
                hideCameraSwitchButton();
                return;
            }
        }

        mRecordFragment = new RingVideoRecordFragment();
        // Only this first record fragment receives the intent extras as arguments. The one created
        // in videoReRecord gets none.
        mRecordFragment.setArguments(intentToFragmentArguments(getIntent()));

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root_container, mRecordFragment)
                .commit();
    }

    /**
     * 视频录制完成时回调
     *
     * @param mediaObject 本地代理句柄,可以用来进行本次录制的后期编辑
     */
    public void onVideoRecordComplete(final MediaObject mediaObject) {
        // 隐藏摄像头切换按钮
        hideCameraSwitchButton();

        Bundle args = new Bundle();
        // The preview fragment reads the recorded MediaObject from its arguments under
        // "extra_data".
        args.putSerializable("extra_data", mediaObject);

        mPreviewFragment = new RingVideoRecordPreviewFragment();
        mPreviewFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.root_container, mPreviewFragment)
                .commit();

        // 置空录制Fragment
        mRecordFragment = null;
    }

    public void videoReRecord() {
        showCameraSwitchButton();

        // Replacing rather than adding keeps root_container holding a single fragment. Clearing
        // mPreviewFragment afterwards makes back presses skip the confirmation dialog.
        mRecordFragment = new RingVideoRecordFragment();
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.root_container, mRecordFragment)
                .commit();

        // 置空预览Fragment
        mPreviewFragment = null;
    }

    /**
     * 显示摄像头镜像切换按钮
     */
    public void showCameraSwitchButton() {
        // Without a front camera the button stays GONE from onCreate, so the preview/record cycle
        // never reveals it.
        if (mIsSupportFrontCamera) {
            mCameraSwitchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏摄像头镜像切换按钮
     */
    public void hideCameraSwitchButton() {
        mCameraSwitchButton.setVisibility(View.GONE);
    }

    public void showBackButton() {
        getActivityHelper().getActionBarBackButton().setVisibility(View.VISIBLE);
    }

    public void hideBackButton() {
        // INVISIBLE keeps the button's slot in the action bar. onBackPressed treats any state
        // other than VISIBLE as blocking the back press.
        getActivityHelper().getActionBarBackButton().setVisibility(View.INVISIBLE);
    }

    /**
     * 发起彩铃发布
     *
     * @param videoFile     视频文件
     * @param coverBitmap   封面图片
     * @param durationMills 视频时长（毫秒）
     */
    public void launchVideoRecord(final File videoFile, final Bitmap coverBitmap, final long durationMills) {

        // The publish result comes back as REQUEST_CODE_PUBLISH. Only RESULT_FIRST_USER closes
        // this screen.
        RingPublishActivity.launchFromVideoRecord(this, REQUEST_CODE_PUBLISH,
                videoFile, durationMills);
    }

    /**
     * 选择视频
     */
    public void luanchSelectVideo() {
        // If no app can handle the pick intent, startActivityForResult throws. The catch turns
        // that into a toast instead of a crash.
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);

        } catch (Exception e) {
            e.printStackTrace();
            UIHelper.shortToast(this, "手机系统暂不支持");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_SELECT_VIDEO:
                // A cancelled pick, or one with no data, does nothing and shows no toast.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedVideoUri = data.getData();

                    // OK, user did select a video (hopefully!)
                    if (selectedVideoUri != null) {
                        String fileRealPath = VideoHelper.getVideoFilePath(this, selectedVideoUri);

                        if (fileRealPath != null) {
                            // 取实际文件路径成功，再次检查文件是否存在
                            File videoFile = new File(fileRealPath);
                            if (videoFile.exists()) {
                                // 大小判断
                                if (videoFile.length() > 35 * 1024 * 1024) {
                                    UIHelper.shortToast(this, "选取的视频大小不能超过35M，请重新选取");
                                    return;
                                }

                                RingVideoCutActivity.launch(this, REQUEST_CODE_CUT_VIDEO, fileRealPath);
                                return;
                            }
                        }
                    }
                    // Reached when the URI is null, the path can't be resolved or the file does
                    // not exist.
                    UIHelper.shortToast(this, R.string.ring_record_video_toast_select_error);
                }
                break;
            case REQUEST_CODE_CUT_VIDEO:
                // 裁剪界面发起发布，结束录制界面
                if (resultCode == RESULT_FIRST_USER) {
                    // Passes success on so that the screen which launched recording also closes
                    // its part of the flow.
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
                break;
            case REQUEST_CODE_PUBLISH:
                // 视频录制界面发起发布，结束录制界面
                if (resultCode == RESULT_FIRST_USER) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Prints each installed application's package name and name to standard output.
     */
    public void getInstalledAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        if (null != packages) {
            for (ApplicationInfo packageInfo : packages) {
                System.out.println("=========" + packageInfo.packageName + "  " + packageInfo.name);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the back button is hidden, the back press is swallowed entirely and super is not
        // called.
        if (getActivityHelper().getActionBarBackButton().getVisibility() == View.VISIBLE) {
            if (mPreviewFragment != null) {
                // On the preview screen, OK in the dialog finishes the activity directly and
                // cancel keeps the preview. On the record screen, the default back behaviour
                // applies.
                DialogHelper.getDialog(this, null,
                        getString(R.string.ring_record_video_dialog_back_message),
                        getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RingVideoRecordActivity.this.finish();
                            }
                        }, getString(R.string.btn_cancel), null).show();
            } else {
                super.onBackPressed();
            }
        }
    }
}
