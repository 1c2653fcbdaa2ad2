/*
 * Shows a preview of a recorded audio or video file passed in the fragment arguments, and collects
 * a title and at most one of six tags for publishing it as a ring. onCreate reads the type and
 * file, and for audio registers a listener with the application-wide radio player engine.
 * setupViews then wires the title, the tag boxes and both preview areas, and shows only the one
 * that matches the type. Audio preview plays through the shared engine, whose stop and error
 * callbacks reset the animation and button; video plays in a SurfaceVideoView, with a cover
 * thumbnail built on a background thread. The hosting screen calls checkPublish, getTitle and
 * getRingTag to read the form.
 */
package com.lannovo.alarm.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.VideoHelper;

import java.io.File;

public class RingPublishFragment extends BaseFragment {

    /**
     * A value of 1 means audio (see isRadio); any other value takes the video branch in
     * setupViews.
     */
    private int mType; // Radio, Video
    /**
     * Taken from the "extra_data" argument; a null file makes onCreate finish the hosting
     * activity.
     */
    private File mRecordFile;
    /**
     * Written by the thumbnail task on its background thread and read back in onPostExecute to
     * size the cover view.
     */
    private Bitmap mVideoCoverBitmap;
    private View mPreviewRootView;
    private ImageView mPreviewImageView;
    private ImageView mAudioAnimImageView;
    /**
     * Taken from the drawable of mAudioAnimImageView, so the layout must give that image an
     * AnimationDrawable or the cast in setupViews fails.
     */
    private AnimationDrawable mAudioAnimDrawable;
    private ImageView mAudioPlayButton;
    private EditText mTitleEditText;
    private CheckBox mQichuangCheckBox;
    private CheckBox mHeshuiCheckBox;
    private CheckBox mYundongCheckBox;
    private CheckBox mKaihuiCheckBox;
    private CheckBox mShuijiaoCheckBox;
    private CheckBox mChifanCheckBox;
    /**
     * Holds all six tag boxes so the shared listener can check the others when one is ticked.
     */
    private CheckBox[] mTagArray;

    private View mVideoRootView;
    private ImageView mCoverImageView;
    private ImageView mPlayButton;
    private SurfaceVideoView mSurfaceView;
    private View mRootView;

    /**
     * Set true by playRadioPreview and cleared by the engine's stop and error callbacks; it
     * decides whether the audio button stops or starts playback.
     */
    private boolean mIsListening; // 是否正在试听录音
    private boolean mVideoStopPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1, so a missing type argument is treated as audio.
        mType = getArguments().getInt("extra_record_type", 1);
        mRecordFile = (File) getArguments().getSerializable("extra_data");
        if (mRecordFile == null) {
            getActivity().finish();
        } else if (isRadio()) {
            // Registered on the application singleton so that stop and error events from the
            // shared engine reach this fragment's views.
            AlarmApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the root is kept in mRootView because isChecked later finds
        // the tag boxes through it.
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ring_publish, null);
        setupViews(inflater, mRootView);
        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mPreviewRootView = rootView.findViewById(R.id.preview_root);
        mPreviewImageView = (ImageView) rootView.findViewById(R.id.preview_image);
        mAudioAnimImageView = (ImageView) rootView.findViewById(R.id.audio_anim_image);
        mAudioAnimDrawable = (AnimationDrawable) mAudioAnimImageView.getDrawable();
        mAudioPlayButton = (ImageView) rootView.findViewById(R.id.audio_play_btn);
        mAudioPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping only swaps the button icon here; the animation and preview image are
                // reset when the engine reports onTrackStop.
                if (mIsListening) {
                    mAudioPlayButton.setImageResource(R.drawable.btn_ring_publish_play);
                    AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
                } else {
                    mAudioPlayButton.setImageResource(R.drawable.btn_ring_publish_stop);
                    playRadioPreview();
                }
            }
        });

        mTitleEditText = (EditText) rootView.findViewById(R.id.title_edit);
        CompoundButton.OnCheckedChangeListener mTagChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a newly checked box is tested: if another box is already checked, this one
                // is unchecked again with a toast, so the user must clear the first tag before
                // picking another. The uncheck calls this listener again with isChecked false,
                // which does nothing, so it does not loop.
                if (isChecked) {
                    for (CheckBox cb : mTagArray) {
                        if (cb != buttonView && cb.isChecked()) {
                            UIHelper.shortToast(getActivity(), R.string.ring_publish_tag_toast);
                            buttonView.setChecked(false);
                            break;
                        }
                    }
                }
            }
        };
        mQichuangCheckBox = (CheckBox) rootView.findViewById(R.id.tag_qichuang);
        mQichuangCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mHeshuiCheckBox = (CheckBox) rootView.findViewById(R.id.tag_heshui);
        mHeshuiCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mYundongCheckBox = (CheckBox) rootView.findViewById(R.id.tag_yundong);
        mYundongCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mKaihuiCheckBox = (CheckBox) rootView.findViewById(R.id.tag_kaihui);
        mKaihuiCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mShuijiaoCheckBox = (CheckBox) rootView.findViewById(R.id.tag_shuijiao);
        mShuijiaoCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mChifanCheckBox = (CheckBox) rootView.findViewById(R.id.tag_chifan);
        mChifanCheckBox.setOnCheckedChangeListener(mTagChangeListener);
        mTagArray = new CheckBox[]{
                mQichuangCheckBox,
                mHeshuiCheckBox,
                mYundongCheckBox,
                mKaihuiCheckBox,
                mShuijiaoCheckBox,
                mChifanCheckBox
        };

        // Runs for both types because the audio branch below hides mCoverImageView, mPlayButton,
        // mSurfaceView and mVideoRootView, which must already be assigned.
        setupVideoViews(rootView);

        if (isRadio()) {
            Drawable bg = getResources().getDrawable(R.drawable.publish_radio_bg);
            mPreviewImageView.setImageDrawable(bg);
            int width = DeviceUtil.getScreenWidth(getActivity());
            // Keeps the background's aspect ratio at full screen width; for example, a 720x360
            // drawable on a 1080 px screen gives 360 * 1.5 = 540 px.
            int height = (int) (bg.getIntrinsicHeight() * ((float) width / (float) bg.getIntrinsicWidth()));
            mPreviewImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    height));
            mAudioAnimImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    height));
            mCoverImageView.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
            mSurfaceView.setVisibility(View.GONE);
            mAudioPlayButton.setVisibility(View.VISIBLE);
            mVideoRootView.setVisibility(View.GONE);
        } else {
            mVideoRootView.setVisibility(View.VISIBLE);
            mPreviewImageView.setImageResource(R.drawable.publish_video_bg);
        }
    }

    private void setupVideoViews(View rootView) {
        mVideoRootView = rootView.findViewById(R.id.video_root);
        mCoverImageView = (ImageView) rootView.findViewById(R.id.cover_image);

        // The thumbnail is built off the main thread with VideoHelper, passing the file path and
        // 480; this runs for audio as well as video.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (mRecordFile == null) {
                    return null;
                }
                mVideoCoverBitmap = VideoHelper.createVideoThumbnailBitmap(mRecordFile.getAbsolutePath(), 480);
                return mVideoCoverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Skips the UI update when there is no bitmap or the fragment is no longer
                // attached to an activity.
                if (result != null && getActivity() != null) {

                    float width = mVideoCoverBitmap.getWidth();
                    float height = mVideoCoverBitmap.getHeight();

                    // A square bitmap leaves the layout params as they are. Otherwise the longer
                    // side is scaled to 155dp; with 155dp = 310 px, a 480x270 bitmap gets ratio
                    // 310/480 and becomes 310x174 after the int casts.
                    if (width != height) {
                        int rangeWidth = DensityUtil.dip2px(getActivity(), 155f);
                        if (width > height) {
                            float radio = rangeWidth / width;
                            width = width * radio;
                            height = height * radio;
                        } else {
                            float radio = rangeWidth / height;
                            width = width * radio;
                            height = height * radio;
                        }

                        // Edits the existing params object in place rather than setting new
                        // params.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCoverImageView
                                .getLayoutParams();
                        lp.width = (int) width;
                        lp.height = (int) height;
                    }

                    mCoverImageView.setImageBitmap(result);
                }
            }
        }.execute();

        mPlayButton = (ImageView) rootView.findViewById(R.id.play_btn);

        mSurfaceView = (SurfaceVideoView) rootView.findViewById(R.id.video);
        mSurfaceView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                changeVideoSize(width, height);
            }
        });

        mSurfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the cover and play button come back, and the player rewinds so the
                // next tap plays from the start.
                mVideoStopPlayer = true;
                mCoverImageView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);
                mSurfaceView.seekTo(0);
            }
        });

        mSurfaceView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, the player is positioned at the beginning.
                mSurfaceView.seekTo(0);
            }
        });

        // Tapping the video toggles between pause and play, based on the player's own playing
        // state.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideoPlaying()) {
                    stopVideo();
                } else {
                    startVideo();
                }
            }
        });

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();
        // Starts at 150 px wide; changeVideoSize replaces this only when the video is larger than
        // 155dp on a side.
        layoutParams.width = 150;
        if (mRecordFile != null) {
            mSurfaceView.setVideoPath(mRecordFile.getAbsolutePath());
        }
    }

    // Scales the video view down so that neither side exceeds 155dp
    private void changeVideoSize(float width, float height) {
        int rangeWidth = DensityUtil.dip2px(getActivity(), 155f);
        boolean change = false;
        // Width is checked first, then the already-scaled height. With a 465 px limit, 1280x720
        // becomes 465x261.6 in the first step only; 720x1280 becomes 465x826.7, then 261.6x465 in
        // the second step.
        if (width > rangeWidth) {
            float radio = rangeWidth / width;
            width = width * radio;
            height = height * radio;
            change = true;
        }
        if (height > rangeWidth) {
            float radio = rangeWidth / height;
            width = width * radio;
            height = height * radio;
            change = true;
        }

        if (change) {
            System.out.println("changeVideoSize11============" + width + "  " + height);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
            lp.width = (int) width;
            lp.height = (int) height;
        }
    }

    private boolean isVideoPlaying() {
        return mSurfaceView.isPlaying();
    }

    /**
     * Cover and play button are hidden so the playing surface shows through.
     */
    private void startVideo() {
        mVideoStopPlayer = false;
        mSurfaceView.start();
        mCoverImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
    }

    private void stopVideo() {
        // Pausing shows the play button but leaves the cover hidden, so the paused frame stays
        // visible.
        mVideoStopPlayer = true;
        mSurfaceView.pause();
        mPlayButton.setVisibility(View.VISIBLE);
    }

    private boolean isRadio() {
        return mType == 1;
    }

    /**
     * Stop and error both restore the static image and play icon and clear mIsListening; start,
     * progress, pause and buffering only log, and onTrackStart returns true.
     */
    private PlayerEngineListener mRadioPlayerEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackStreamError() {
            MyLog.logD("onTrackStreamError");
            mAudioAnimDrawable.stop();
            mPreviewImageView.setVisibility(View.VISIBLE);
            mAudioAnimImageView.setVisibility(View.GONE);
            mAudioPlayButton.setImageResource(R.drawable.btn_ring_publish_play);
            mIsListening = false;
        }

        @Override
        public void onTrackStop() {
            MyLog.logD("onTrackStop");
            mAudioAnimDrawable.stop();
            mPreviewImageView.setVisibility(View.VISIBLE);
            mAudioAnimImageView.setVisibility(View.GONE);
            mAudioPlayButton.setImageResource(R.drawable.btn_ring_publish_play);
            mIsListening = false;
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

    private void playRadioPreview() {
        // The animation starts and replaces the static image before playback is requested.
        mAudioAnimDrawable.start();
        mPreviewImageView.setVisibility(View.GONE);
        mAudioAnimImageView.setVisibility(View.VISIBLE);
        mIsListening = true;
        // The engine's play() takes no arguments, so the stream for this file is first set as the
        // application's current Play.
        Play play = new Play();
        play.setStream(Uri.fromFile(mRecordFile));
        AlarmApplication.getInstance().setPlay(play);
        AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();
    }

    private void playVideoPreview() {
    }

    public boolean checkPublish() {
        // A title that is empty or only whitespace is rejected with a toast and false.
        if (StringUtil.isEmptyOrWhitespace(mTitleEditText.getText().toString())) {
            UIHelper.shortToast(getActivity(), R.string.ring_publish_toast_required_title);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared engine so an audio preview does not keep playing after the fragment is
        // destroyed.
        if (isRadio()) {
            AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        }
    }

    public String getTitle() {
        return mTitleEditText.getText().toString();
    }

    public String getRingTag() {
        // Boxes are tested in a fixed order and the Chinese label of the first checked one is
        // returned, or an empty string when none is checked; the tag listener keeps at most one
        // checked.
        return isChecked(R.id.tag_qichuang) ? "起床"
                : isChecked(R.id.tag_heshui) ? "喝水"
                : isChecked(R.id.tag_yundong) ? "运动"
                : isChecked(R.id.tag_kaihui) ? "开会"
                : isChecked(R.id.tag_shuijiao) ? "睡觉"
                : isChecked(R.id.tag_chifan) ? "吃饭" : "";
    }

    private boolean isChecked(int id) {
        // Looks each box up by id through mRootView rather than through the stored fields.
        return ((CheckBox) mRootView.findViewById(id)).isChecked();
    }
}
