/*
 * Drives segmented video capture: holding the camera area calls startRecord, releasing it calls
 * stopRecord, and each part's time is added to mDurationMills. While a part runs, the handler
 * wakes every 100 ms, redraws the progress bar from getRecordDuration and ends the recording at 30
 * seconds. finishRecord hands the MediaObject, created in onCreate with a time-stamped output
 * directory, to the hosting RingVideoRecordActivity. That activity also owns the back and
 * camera-switch buttons, which are hidden while a part runs.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.video.activity.BaseRecordFragment;
import com.lannovo.alarm.ui.activity.RingVideoRecordActivity;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.UIHelper;
import com.yixia.camera.MediaRecorderBase;
import com.yixia.camera.VCamera;
import com.yixia.camera.model.MediaObject;

import java.io.IOException;

/**
 * 视频录制：按住取景区录制，松开暂停，可分段录制；满30秒自动结束，“下一步”结束录制（不少于5秒），
 * 交给RingVideoRecordActivity预览。
 */
public class RingVideoRecordFragment extends BaseRecordFragment {

    private static final int MIN_DURATION_MS = 5 * 1000;
    private static final int MAX_DURATION_MS = 30 * 1000;
    private static final int MSG_PROGRESS = 1;

    private MediaRecorderBase mMediaRecorder;
    private MediaObject mMediaObject;

    private View mFocusingView;
    private ProgressBar mProgressBar;
    private View mLocalVideoRoot;
    private View mNextButton;

    /** Recorded time of the finished parts. */
    private long mDurationMills;
    /** Start of the part being recorded, 0 when not recording. */
    private long mPartStartTime;

    /**
     * Runs on the main thread and reschedules itself only while mPartStartTime shows a running
     * part, so stopRecord's removeMessages together with the zeroed start time ends the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long duration = getRecordDuration();
            mProgressBar.setProgress((int) duration);
            // At the limit the running part is stopped first so its time is counted, and only then
            // is the result handed on.
            if (duration >= MAX_DURATION_MS) {
                stopRecord();
                finishRecord();
            } else if (mPartStartTime > 0) {
                sendEmptyMessageDelayed(MSG_PROGRESS, 100);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaRecorder = new MediaRecorderBase();
        mMediaObject = mMediaRecorder.setOutputDirectory(String.valueOf(System.currentTimeMillis()),
                VCamera.getVideoCachePath());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ring_video_record, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mFocusingView = rootView.findViewById(R.id.record_focusing);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.record_progress);
        // Progress is kept in milliseconds, so the bar is full at 30000.
        mProgressBar.setMax(MAX_DURATION_MS);
        mLocalVideoRoot = rootView.findViewById(R.id.local_video_root);
        mNextButton = rootView.findViewById(R.id.next_btn);

        rootView.findViewById(R.id.camera_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    startRecord();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopRecord();
                }
                // Returning true keeps the gesture, so the matching UP or CANCEL event reaches
                // this listener.
                return true;
            }
        });
        rootView.findViewById(R.id.local_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RingVideoRecordActivity) getActivity()).luanchSelectVideo();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finished parts count here: after parts of 3 s and 1.5 s the total is 4500,
                // which is under 5000, so a toast appears instead.
                if (mDurationMills < MIN_DURATION_MS) {
                    UIHelper.shortToast(getActivity(), R.string.ring_record_video_toast_duration_too_short);
                } else {
                    finishRecord();
                }
            }
        });
    }

    private long getRecordDuration() {
        // Example: 4000 ms of finished parts plus a part begun 1200 ms ago gives 5200.
        return mDurationMills + (mPartStartTime > 0 ? SystemClock.elapsedRealtime() - mPartStartTime : 0);
    }

    private void startRecord() {
        // Ignores a second DOWN while recording, and any start once 30 s are used up.
        if (mPartStartTime > 0 || mDurationMills >= MAX_DURATION_MS) {
            return;
        }
        RingVideoRecordActivity activity = (RingVideoRecordActivity) getActivity();
        activity.hideBackButton();
        activity.hideCameraSwitchButton();
        mLocalVideoRoot.setVisibility(View.GONE);
        mFocusingView.setVisibility(View.VISIBLE);

        mMediaRecorder.startRecord();
        mPartStartTime = SystemClock.elapsedRealtime();
        // The first tick goes out at once and then repeats every 100 ms.
        mHandler.sendEmptyMessage(MSG_PROGRESS);
    }

    private void stopRecord() {
        // Makes repeated stops harmless, since onPause and the time limit may call this when no
        // part is running.
        if (mPartStartTime == 0) {
            return;
        }
        // The total is fixed before mPartStartTime is cleared, because getRecordDuration needs the
        // start time.
        mDurationMills = getRecordDuration();
        mPartStartTime = 0;
        mHandler.removeMessages(MSG_PROGRESS);
        mProgressBar.setProgress((int) mDurationMills);
        mFocusingView.setVisibility(View.GONE);
        try {
            mMediaRecorder.stopRecord();
        } catch (IOException e) {
            MyLog.logE(e.toString(), e);
            // A failure to stop is only reported; the part's time has already been counted.
            UIHelper.shortToast(getActivity(), R.string.record_video_transcoding_faild);
        }
        RingVideoRecordActivity activity = (RingVideoRecordActivity) getActivity();
        activity.showBackButton();
        activity.showCameraSwitchButton();
        mNextButton.setVisibility(View.VISIBLE);
    }

    private void finishRecord() {
        ((RingVideoRecordActivity) getActivity()).onVideoRecordComplete(mMediaObject);
    }

    public void switchCamera() {
        mMediaRecorder.switchCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes any running part and keeps its time.
        stopRecord();
    }
}
