/*
 * Shows a recorded clip for review before it is used. The clip path comes from the MediaObject in
 * the arguments, a cover thumbnail is built off the main thread, and tapping the video toggles
 * play and pause. While the clip plays, mHandler polls the player every 30 ms to move a
 * display-only progress bar. mStopPlayer tells a delayed restart message whether it may still
 * start playback. onPause releases a playing clip and sets mNeedResume so onResume can queue that
 * restart, while the next button hands the file, cover and duration to RingVideoRecordActivity.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.ui.activity.RingVideoRecordActivity;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.VideoHelper;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.DeviceUtils;

import java.io.File;

public class RingVideoRecordPreviewFragment extends BaseFragment {
    /**
     * Used as the what code of the self-rescheduling progress message; its value only has to
     * differ from the other codes handled in mHandler.
     */
    private static final int HANDLE_INVALIDATE_PROGRESS = -1;

    private SurfaceVideoView mSurfaceView;
    private ImageView        mPlayButton;
    private RelativeLayout   mBottomLayout;
    private MediaObject      mMediaObject;
    private ImageView        mCoverImageView;
    private Bitmap           mCoverBitmap;
    private SeekBar          mProgressView;
    /**
     * Set when playback is stopped or has completed, and cleared by startVideo and restart; the
     * delayed restart message checks it so it does not start a clip the user paused during the
     * delay.
     */
    private boolean          mStopPlayer;
    /**
     * True only between an onPause that released a playing clip and the next onResume.
     */
    private boolean          mNeedResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry the MediaObject under "extra_data"; setupViews reads its temp
        // video path, so a missing object fails there.
        mMediaObject = (MediaObject) getArguments().getSerializable("extra_data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_ring_video_record_preview, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        rootView.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses playback first, then passes the temp video file, the cover bitmap and the
                // duration as reported by mSurfaceView; the cover is still null if the thumbnail
                // task has not finished.
                if (isPlaying()) {
                    stopVideo();
                }

                ((RingVideoRecordActivity) getActivity()).launchVideoRecord(
                        new File(mMediaObject.getOutputTempVideoPath()),
                        mCoverBitmap,
                        mSurfaceView.getDuration());
            }
        });
        mPlayButton = (ImageView) rootView.findViewById(R.id.play_btn);
        mBottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_layout);
        mCoverImageView = (ImageView) rootView.findViewById(R.id.preview_cover_image);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs on a worker thread and also stores the result in mCoverBitmap, which the
                // next button reads; 480 is passed through to VideoHelper as given.
                mCoverBitmap = VideoHelper.createVideoThumbnailBitmap(
                        mMediaObject.getOutputTempVideoPath(),
                        480);
                return mCoverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null thumbnail leaves the cover view as the layout defines it.
                if (bitmap != null) {
                    mCoverImageView.setImageBitmap(bitmap);
                }
            }
        }.execute();

        mProgressView = (SeekBar) rootView.findViewById(R.id.record_progress);
        // A SeekBar's max defaults to 100, so this shows a full bar until the progress loop sets
        // the max to the clip duration.
        mProgressView.setProgress(100);
        mProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the user from dragging the bar, so it only reflects
                // the playback position.
                return true;
            }
        });
        rootView.findViewById(R.id.rerecord_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button has an action; cancel is given a null listener.
                UIHelper.showDialog(getActivity(),
                        R.string.ring_record_video_dialog_cancel_message,
                        R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 删除录制视频
                                mMediaObject.delete();

                                // 回退到录制页面
                                ((RingVideoRecordActivity) getActivity()).videoReRecord();
                            }
                        },
                        R.string.btn_cancel,
                        null);
            }
        });

        mSurfaceView = (SurfaceVideoView) rootView.findViewById(R.id.record_preview);
        mSurfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Marking the player stopped keeps a pending restart message from starting it
                // again; the cover and play button come back and the progress loop is cancelled.
                mStopPlayer = true;
                mCoverImageView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);
                mHandler.removeMessages(HANDLE_INVALIDATE_PROGRESS);
            }
        });
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses between stopVideo and startVideo from the player's current state, so
                // each tap flips playback.
                if (isPlaying()) {
                    stopVideo();
                } else {
                    startVideo();
                }
            }
        });


        mSurfaceView.setVideoPath(mMediaObject.getOutputTempVideoPath());
        /**
         * 按屏幕宽度调整预览区、底部布局和进度条的位置
         */
        int height = DeviceUtils.getScreenWidth(getActivity());
        // The screen width is used as the side of a square preview: the preview becomes width by
        // width, the bottom layout starts just below it, and the progress bar sits 12 dp above the
        // preview's bottom edge. On a 1080 px wide screen where 12 dp is 36 px, the bar's top
        // margin is 1080 - 36 = 1044 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomLayout.getLayoutParams();
        params.topMargin = height;
        View view = rootView.findViewById(R.id.preview_layout);
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = height;
        params.height = height;

        params = (RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        params.setMargins(0, height - DensityUtil.dip2px(getActivity(), 12), 0, 0);
        mProgressView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts only if onPause released a playing clip; the flag is cleared either way, so a
        // later resume without a fresh release does nothing.
        if (mSurfaceView != null && mNeedResume) {
            restart();
        }
        mNeedResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A paused or finished clip is neither released nor flagged, so it is not restarted on
        // resume.
        if (mSurfaceView != null && mSurfaceView.isPlaying()) {
            mNeedResume = true;
            releaseVideo();
        }
    }

    /**
     * Playback starts again from HANDLE_STOP_VIDEO (2), queued once after 100 ms, dropping any
     * pending one; mStopPlayer is cleared so that message is acted on.
     */
    private synchronized void restart() {
        mStopPlayer = false;
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessageDelayed(2, 100);
    }

    /**
     * Message code for the delayed restart queued by restart(), which uses the same value as a
     * literal.
     */
    private static final int HANDLE_STOP_VIDEO = 2;

    private void releaseVideo() {
        mSurfaceView.pauseClearDelayed();
        mSurfaceView.release();
        // The play button is hidden because onResume is expected to start the clip again.
        mPlayButton.setVisibility(View.GONE);
    }

    private void startVideo() {
        mStopPlayer = false;
        mSurfaceView.start();
        mCoverImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
        // Starts the progress loop, which reschedules itself while the player reports that it is
        // playing.
        mHandler.sendEmptyMessage(HANDLE_INVALIDATE_PROGRESS);
    }

    private void stopVideo() {
        // Setting the flag also makes any restart message still queued do nothing.
        mStopPlayer = true;
        mSurfaceView.pause();
        mPlayButton.setVisibility(View.VISIBLE);
        // The cover image stays hidden here, unlike on completion.
        mHandler.removeMessages(HANDLE_INVALIDATE_PROGRESS);
    }

    private boolean isPlaying() {
        return mSurfaceView.isPlaying();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_INVALIDATE_PROGRESS: {
                    // Each pass copies duration and position into the bar, so progress is in the
                    // player's own units; at position 2000 of 8000 the bar shows a quarter. The
                    // next pass is queued 30 ms later only while playing, so the loop ends on its
                    // own once playback stops.
                    if (mSurfaceView != null && mSurfaceView.isPlaying()) {
                        if (mProgressView != null && mSurfaceView != null) {
                            mProgressView.setMax(mSurfaceView.getDuration());
                            mProgressView.setProgress(mSurfaceView.getCurrentPosition());
                        }
                        if (isPlaying()) {
                            sendEmptyMessageDelayed(HANDLE_INVALIDATE_PROGRESS, 30);
                        }
                    }
                    break;
                }
                // This acts only if the activity is still open and nothing stopped playback during
                // the delay. It plays the clip released in onPause again.
                case HANDLE_STOP_VIDEO: {
                    if (getActivity() != null && !getActivity().isFinishing() && !mStopPlayer) {
                        startVideo();
                    }
                    break;
                }
                case 3: {
                    getActivity().isFinishing();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
