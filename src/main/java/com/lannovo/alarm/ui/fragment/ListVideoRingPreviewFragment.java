/*
 * Shows a video ring preview in a square area as wide as the screen, with a cover thumbnail and a
 * play button laid over a SurfaceVideoView. play stores the Uri, builds the thumbnail in the
 * background, sets the video path and starts playback 300 ms later through mBaseHandler. When the
 * video completes, the completion listener loops it or ends the alarm, as the audio variant does.
 * onPause releases a playing player and sets mNeedResume; onResume then calls restart, which sends
 * a delayed message to mHandler to start playback again. startVideo and stopVideo keep mStopPlayer
 * and the overlay visibility in step with the player.
 */
package com.lannovo.alarm.ui.fragment;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dorlelia.slide.ShimmerTextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.VideoHelper;
import com.yixia.camera.util.DeviceUtils;

/**
 * 视频闹钟预览和添加界面
 */
public class ListVideoRingPreviewFragment extends BaseListRingPreviewFragment {

    /** 预览区域根视图 */
    private View mPreviewRootView;

    /** 预览屏宽度 */
    private int mScreenWidth;

    /** 视频播放控件 */
    private SurfaceVideoView mSurfaceView;

    /** 视频封面 */
    private ImageView mCoverImageView;

    /** 视频未播放状态按钮 */
    private ImageView mPlayButton;

    /** 视频封面 */
    private Bitmap mCoverBitmap;

    /** 视频文件 */
    private Uri mFile;

    /** 视频停止标志 */
    private boolean mStopPlayer;

    /** 视频继续标志 */
    private boolean mNeedResume;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_video_ring_preview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ShimmerTextView ivMove = (ShimmerTextView) view.findViewById(R.id.time_close_txt);
        ShimmerTextView tvInfo = (ShimmerTextView) view.findViewById(R.id.close_alarm_tip);

        RelativeLayout.LayoutParams ivMovelParams = (RelativeLayout.LayoutParams) ivMove.getLayoutParams();
        int leftWidth = DeviceUtil.getScreenWidth(getActivity()) / 9;
        ivMovelParams.leftMargin = leftWidth;
        ivMove.setLayoutParams(ivMovelParams);

        RelativeLayout.LayoutParams tvInfolParams = (RelativeLayout.LayoutParams) tvInfo.getLayoutParams();
        tvInfolParams.leftMargin = ivMove.getWidth() + leftWidth;
        tvInfo.setLayoutParams(tvInfolParams);

    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        mPreviewRootView = rootView.findViewById(R.id.preview_layout);

        mPlayButton = (ImageView) rootView.findViewById(R.id.play_btn);

        mCoverImageView = (ImageView) rootView.findViewById(R.id.preview_cover_image);

        mSurfaceView = (SurfaceVideoView) rootView.findViewById(R.id.record_preview);

        // Each size the player reports is passed through changeVideoSize so the surface fits
        // inside the square preview.
        mSurfaceView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                changeVideoSize(width, height);
            }
        });
        mSurfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion, the stop flag is set and the cover and button are shown before
                // deciding whether playback goes on.
                mStopPlayer = true;
                mCoverImageView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);

                // In preview the video loops unless the user stopped it by hand.
                if (mIsPreview) {
                    if (!mIsManualStop) {
                        startVideo();
                    }
                } else {
                    // In alarm mode, as in the audio variant, a timeout ends through onAlarmTimeout
                    // and a manual stop before it through onAlarmStop.
                    if (isAlarmPlayTimeout()) {
                        onAlarmTimeout();
                    } else if (mIsManualStop) {
                        onAlarmStop();
                    } else {
                        startVideo();
                    }
                }
            }
        });
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    stopVideo();
                } else {
                    startVideo();
                }
            }
        });

        // The preview area is made square: its height equals the screen width, which is also kept
        // as the fitting limit.
        int width = DeviceUtils.getScreenWidth(getActivity());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreviewRootView.getLayoutParams();
        lp.width = width;
        lp.height = width;

        mScreenWidth = width;

        // Base setup runs only after the view fields and mScreenWidth have been set.
        super.setupViews(inflater, rootView);
    }

    /**
     * 运行时改变视频大小以适配各机型
     */
    private void changeVideoSize(float width, float height) {
        // Shrinks the video only, never enlarges it, keeping aspect ratio. E.g. with a 720 px
        // limit, 1280x720 becomes 720x405, and 720x1280 skips the first step and becomes 405x720.
        boolean change = false;

        if (width > mScreenWidth) {
            float radio = mScreenWidth / width;
            width *= radio;
            height *= radio;

            change = true;
        }

        // Checked after the width step, so a video too large in both directions ends up with its
        // larger side equal to the limit.
        if (height > mScreenWidth) {
            float radio = mScreenWidth / height;
            width *= radio;
            height *= radio;

            change = true;
        }

        // When the video already fits, the surface's layout params are left untouched.
        if (change) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
            lp.width = (int) width;
            lp.height = (int) height;
        }
    }

    @Override
    protected void play(Uri file) {
        mFile = file;

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The thumbnail is built off the main thread and also kept in mCoverBitmap; the
                // view is updated in onPostExecute only when a bitmap was produced.
                mCoverBitmap = VideoHelper.createVideoThumbnailBitmap(mFile, 480);
                return mCoverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    mCoverImageView.setImageBitmap(result);
                }
            }
        }.execute();

        // The button stays visible until the delayed startVideo hides it.
        mPlayButton.setVisibility(View.VISIBLE);

        mSurfaceView.setVideoPath(file);

        // 延迟一段时间再开始播放
        mBaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        }, 300);
    }

    @Override
    protected void stopAlarm() {
        System.out.println("2=============stopAlarm");
        stopVideo();
    }

    @Override
    protected void onClose() {

    }

    @Override
    protected void togglePlay() {
        if (isPlaying()) {
            stop();
        } else {
            start();
        }
    }

    @Override
    protected void start() {
        startVideo();
    }

    @Override
    protected void stop() {
        stopVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mNeedResume is cleared on every resume with a file, so one pause causes at most one
        // restart.
        if (mFile != null) {
            if (mSurfaceView != null && mNeedResume) {
                restart();
            }

            mNeedResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is released only if it was actually playing, and only then is a resume
        // requested.
        if (mFile != null && mSurfaceView != null && mSurfaceView.isPlaying()) {
            mNeedResume = true;
            releaseVideo();
        }
    }

    /** 视频播放消息处理 */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 comes from restart.
            switch (msg.what) {
                case 2:
                    // Does nothing if the activity is finishing or playback is already marked
                    // stopped; otherwise it plays the video released in onPause again.
                    if (!getActivity().isFinishing() && !mStopPlayer) {
                        startVideo();
                    }
                    break;
                case 3: {
                    getActivity().isFinishing();
                    break;
                }

            }
            super.handleMessage(msg);
        }
    };

    /**
     * restart clears mStopPlayer so that message 2 passes its check; removing queued messages
     * first keeps repeated resumes from stacking starts.
     */
    private synchronized void restart() {
        mStopPlayer = false;
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessageDelayed(2, 100);
    }

    /**
     * Pauses and then releases the player; the play button is hidden while released.
     */
    private void releaseVideo() {
        mSurfaceView.pauseClearDelayed();
        mSurfaceView.release();
        mPlayButton.setVisibility(View.GONE);
    }

    private boolean isPlaying() {
        return mSurfaceView.isPlaying();
    }

    /**
     * Clears the stop flag and hides both overlays so the video is seen.
     */
    private void startVideo() {
        mStopPlayer = false;

        mSurfaceView.start();
        mCoverImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
    }

    /**
     * Marks playback stopped and shows the play button; the cover stays hidden, unlike on
     * completion.
     */
    private void stopVideo() {
        mStopPlayer = true;

        mSurfaceView.pause();

        mPlayButton.setVisibility(View.VISIBLE);
    }
}
