/*
 * Plays an audio ring preview through the application-wide radio player engine and animates a
 * "playing" indicator while sound is heard. onCreate registers mRadioPlayerEngineListener with the
 * application, so the engine's start, stop and error callbacks drive mIsListening and the
 * animation. play wraps the Uri in a Play, hands it to the application and tells the engine to
 * play. Each time a track stops, the listener either plays again or ends: in preview it loops
 * until a manual stop, and in alarm mode it loops until a manual stop or the alarm timeout, which
 * end through onAlarmStop or onAlarmTimeout.
 */
package com.lannovo.alarm.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dorlelia.slide.ShimmerTextView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.UrlHelper;

/**
 * 音频闹钟预览和添加界面
 */
public class ListAudioRingPreviewFragment extends BaseListRingPreviewFragment {

    /**
     * Cast from mPlayingImageView's drawable in setupViews; every use checks it for null first,
     * since callbacks may arrive before the views exist.
     */
    private AnimationDrawable mPlayingDrawable;
    private ImageView mPlayingImageView;

    /**
     * True between onTrackStart and the next onTrackStop or onTrackStreamError; stopAlarm and
     * onClose only tell the engine to stop while it is true.
     */
    private boolean mIsListening;
    private ImageView mHeadImageView;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Field initializers run before onCreate, so the listener object already exists when it is
        // registered here.
        AlarmApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ShimmerTextView ivMove = (ShimmerTextView) view.findViewById(R.id.time_close_txt);
        ShimmerTextView tvInfo = (ShimmerTextView) view.findViewById(R.id.close_alarm_tip);

        RelativeLayout.LayoutParams ivMovelParams = (RelativeLayout.LayoutParams) ivMove.getLayoutParams();
        // Both tip views are offset by a ninth of the screen width, e.g. 1080 px gives a 120 px
        // left margin.
        int leftWidth = DeviceUtil.getScreenWidth(getActivity()) / 9;
        ivMovelParams.leftMargin = leftWidth;
        ivMove.setLayoutParams(ivMovelParams);

        RelativeLayout.LayoutParams tvInfolParams = (RelativeLayout.LayoutParams) tvInfo.getLayoutParams();
        // The close tip sits to the right of the time text: its margin is the text's current width
        // plus the same offset.
        tvInfolParams.leftMargin = ivMove.getWidth() + leftWidth;
        tvInfo.setLayoutParams(tvInfolParams);
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mHeadImageView = (ImageView) rootView.findViewById(R.id.header_iamge);
        // The header image is loaded only when the ring has a user; otherwise the view keeps
        // whatever the layout gives it.
        if (mRing.mUser != null) {
            ImageLoaderHelper.displayListImage(UrlHelper.getListUserHeadImageUrl(mRing.mUser.mHeadImageName),
                    mHeadImageView, null);
        }
        mPlayingImageView = (ImageView) rootView.findViewById(R.id.ring_playing_image);
        // The cast requires the layout to give this ImageView an AnimationDrawable.
        mPlayingDrawable = (AnimationDrawable) mPlayingImageView.getDrawable();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_audio_ring_preview;
    }

    @Override
    protected void play(Uri file) {
        Play play = new Play();
        play.setStream(file);
        // The Play is stored on the application before the shared engine is asked to play; results
        // come back through mRadioPlayerEngineListener.
        AlarmApplication.getInstance().setPlay(play);
        AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
    }

    @Override
    protected void stopAlarm() {
        System.out.println("1=============stopAlarm");
        if (mIsListening) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        }

        // Stopping the animation is guarded so that an exception there does not escape stopAlarm
        // after the engine has been stopped.
        try {
            if (mPlayingDrawable != null) {
                mPlayingDrawable.stop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onClose() {
        if (mIsListening) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        }
    }

    @Override
    protected void togglePlay() {
        // In preview, the manual-stop flag set here is what onTrackStop reads to decide whether to
        // replay.
        if (mIsListening) {
            if (mIsPreview) {
                mIsManualStop = true; // 预览状态下手动停止则不自动播放
            }

            stop();
        } else {
            if (mIsPreview) {
                mIsManualStop = false; // 预览状态下手动开始需重置标志
            }

            start();
        }
    }

    @Override
    protected void stop() {
        // 只有在载入过数据后才真正停止
        if (mIsDataLoaded) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        }
    }

    @Override
    protected void start() {
        // 只有在载入过数据后才真正开始
        if (mIsDataLoaded) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
        }
    }

    /**
     * Receives callbacks from the shared engine; onTrackStop is where looping and the end of the
     * alarm are decided.
     */
    private PlayerEngineListener mRadioPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackStop() {
            MyLog.logD("onTrackStop");
            mIsListening = false;

            // Preview: a natural end replays the track, giving a loop, while a manual stop only
            // halts the animation.
            if (mIsPreview) {
                if (!mIsManualStop) {
                    AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
                } else {
                    if (mPlayingDrawable != null) {
                        mPlayingDrawable.stop();
                    }
                }
            } else {
                // Alarm mode: the timeout is checked first, so once it has passed onAlarmTimeout
                // runs even if the user also stopped manually; otherwise the track replays.
                if (mIsManualStop || isAlarmPlayTimeout()) {
                    if (isAlarmPlayTimeout()) {
                        onAlarmTimeout();
                    } else {
                        onAlarmStop();
                    }

                    if (mPlayingDrawable != null) {
                        mPlayingDrawable.stop();
                    }
                } else {
                    AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
                }
            }
        }

        @Override
        public void onTrackStreamError() {
            MyLog.logD("onTrackStreamError");
            mIsListening = false;
        }

        @Override
        public boolean onTrackStart() {
            MyLog.logD("onTrackStart");
            mIsListening = true;

            // The running check keeps each replay from restarting the animation; the 200 ms delay
            // posts the start on mHandler rather than starting it inside the callback.
            if (mPlayingDrawable != null && !mPlayingDrawable.isRunning()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlayingDrawable.start();
                    }
                }, 200);
            }

            return true;
        }

        @Override
        public void onTrackPause() {
            MyLog.logD("onTrackPause");
        }

        @Override
        public void onTrackBuffering(int percent) {
            MyLog.logD("onTrackBuffering");
        }

        @Override
        public void onTrackProgress(int alreadyPlaySeconds, int audioVolume) {
            MyLog.logD("onTrackProgress, seconds=" + alreadyPlaySeconds);
        }
    };
}
