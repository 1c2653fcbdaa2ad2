/*
 * Shows an audio ring preview: a static background image that is swapped for a frame animation
 * while the application-wide radio player engine plays the ring's stream. The constructor
 * registers this view's listener with the application, and each play tap registers it again. The
 * engine then calls back onTrackStop or onTrackStreamError to return the view to its idle look.
 * play(Uri) must run after setupViews, because it wires the play button and, unless the inherited
 * mOnStop flag is set, clicks it at once. Leaving the window, or a call to stop(), halts the
 * shared engine.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;

public class RingDetailAudioPreviewView extends BaseRingDetailPreviewView {

    /**
     * True from a play tap until the stop tap or an engine stop or error callback, and it decides
     * which branch the play button's click takes.
     */
    private boolean mIsListening;

    private Button mPlayButton;
    private ImageView mPreviewImageView;
    private ImageView mAudioAnimImageView;
    private AnimationDrawable mAudioAnimDrawable;

    private Play mPlay;

    /**
     * Both ending callbacks reset the same state (flag, animation, image visibility and play
     * icon), so a stream error and a normal stop leave the view looking the same; start, progress,
     * pause and buffering only log.
     */
    private PlayerEngineListener mRadioPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackStreamError() {
            // 停止播放并恢复预览图
            MyLog.logD("onTrackStreamError");
            mIsListening = false;
            mAudioAnimDrawable.stop();
            mPreviewImageView.setVisibility(View.VISIBLE);
            mAudioAnimImageView.setVisibility(View.GONE);
            mPlayButton.setBackgroundResource(R.drawable.btn_ring_publish_play);
        }

        @Override
        public void onTrackStop() {
            MyLog.logD("onTrackStop");
            mIsListening = false;
            mAudioAnimDrawable.stop();
            mPreviewImageView.setVisibility(View.VISIBLE);
            mAudioAnimImageView.setVisibility(View.GONE);
            mPlayButton.setBackgroundResource(R.drawable.btn_ring_publish_play);
        }

        @Override
        public boolean onTrackStart() {
            MyLog.logD("onTrackStart");
            return true;
        }

        @Override
        public void onTrackProgress(int seconds, int maxAmplitude) {
            MyLog.logD("onTrackProgress, seconds=" + seconds);
        }

        @Override
        public void onTrackPause() {
            MyLog.logD("onTrackPause");
        }

        @Override
        public void onTrackBuffering(int percent) {
            MyLog.logD("onTrackBuffering");
        }
    };

    public RingDetailAudioPreviewView(Context context) {
        super(context);
        // Registered here so engine callbacks reach this view from the start, before any play tap.
        AlarmApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ring_detail_audio_preview_view;
    }

    @Override
    protected void setupViews() {
        mPlayButton = (Button) findViewById(R.id.play_btn);
        mPreviewImageView = (ImageView) findViewById(R.id.preview_image);
        mAudioAnimImageView = (ImageView) findViewById(R.id.audio_anim_image);
        mAudioAnimDrawable = (AnimationDrawable) mAudioAnimImageView.getDrawable();

        Drawable bg = getResources().getDrawable(R.drawable.publish_radio_bg);
        mPreviewImageView.setImageDrawable(bg);

        // Scales the background to the full screen width while keeping its aspect ratio: a 720x400
        // drawable on a 1080-pixel-wide screen gives 400 * (1080 / 720) = 600 pixels of height.
        int newWidth = DeviceUtil.getScreenWidth(getContext());
        int newHeight = (int) (bg.getIntrinsicHeight() * ((float) newWidth / bg.getIntrinsicWidth()));

        // Both image views get the same full-width height, so the animation takes exactly the
        // space of the preview image it replaces.
        mPreviewImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight));
        mAudioAnimImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the shared engine so audio does not keep playing after this view leaves the
        // screen; unlike stop(), this does not check mDataLoaded.
        AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void stop() {
        // Only stops the engine once the inherited mDataLoaded flag is set, so a view whose data
        // has not loaded leaves the shared engine alone.
        if (mDataLoaded) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        }
    }

    @Override
    protected void play(Uri file) {
        // A new Play holding the given stream is built on every call and is only handed to the
        // application when the button starts playback.
        mPlay = new Play();
        mPlay.setStream(file);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsListening) {
                    AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
                    // This branch resets only the flag and the button icon; the animation and the
                    // image swap are undone in onTrackStop or onTrackStreamError.
                    mIsListening = false;
                    mPlayButton.setBackgroundResource(R.drawable.btn_ring_publish_play);
                } else {
                    // Must come before play() so the engine plays this preview's stream and
                    // reports to this view, also after another screen took the engine.
                    AlarmApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);
                    AlarmApplication.getInstance().setPlay(mPlay);
                    AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
                    mIsListening = true;
                    mPlayButton.setBackgroundResource(R.drawable.btn_ring_publish_stop);
                    mAudioAnimDrawable.start();
                    mPreviewImageView.setVisibility(View.GONE);
                    mAudioAnimImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Starts playback automatically through the same click path unless the inherited mOnStop
        // flag is set; when it is set, the user must tap play.
        if (!mOnStop) {
            mPlayButton.performClick();
        }
    }

    @Override
    protected View[] getContentViews() {
        return null;
    }
}
