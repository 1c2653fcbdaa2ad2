/*
 * Shows a video ring preview: a cover thumbnail, a play marker and a display-only progress bar
 * over a SurfaceVideoView. play(Uri) loads the thumbnail on a background thread and sets the video
 * path. Unless the inherited mOnStop flag is set, it starts playback 200 ms later through the
 * inherited mBaseHandler. startVideo hides the cover and marker and starts a self-repeating
 * handler message that copies the player's duration and position into the seek bar; stopVideo,
 * stop() and completion remove that message. setupViews must run before play, because play uses
 * the views it finds.
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.util.DensityUtil;
import com.lannovo.alarm.util.VideoHelper;
import com.yixia.camera.util.DeviceUtils;

public class RingDetailVideoPreviewView extends BaseRingDetailPreviewView {

    private Bitmap mCoverBitmap;

    private View mPlayButton;
    private ImageView mCoverImageView;
    private SeekBar mProgressView;
    private SurfaceVideoView mSurfaceView;

    /**
     * The handler loop reposts itself every 30 ms while the video plays and every 100 ms while it
     * does not, so it keeps running until removeMessages cancels it.
     */
    private static final int HANDLE_INVALIDATE_PROGRESS = -1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_INVALIDATE_PROGRESS:
                    if (mSurfaceView != null && mSurfaceView.isPlaying()) {
                        if (mProgressView != null && mSurfaceView != null) {
                            // Progress uses the player's own units, with the duration as the
                            // maximum and the current position as the value, so a position of 3000
                            // out of 10000 fills 30% of the bar.
                            mProgressView.setMax(mSurfaceView.getDuration());
                            mProgressView.setProgress(mSurfaceView.getCurrentPosition());
                        }
                        sendEmptyMessageDelayed(HANDLE_INVALIDATE_PROGRESS, 30);
                    } else {
                        sendEmptyMessageDelayed(HANDLE_INVALIDATE_PROGRESS, 100);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public RingDetailVideoPreviewView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ring_detail_video_preview_view;
    }

    @Override
    protected void setupViews() {
        mPlayButton = findViewById(R.id.play_btn);
        mCoverImageView = (ImageView) findViewById(R.id.preview_cover_image);
        mSurfaceView = (SurfaceVideoView) findViewById(R.id.video_view);
        // On natural completion the cover and play marker come back and progress updates stop,
        // while the bar keeps its last value.
        mSurfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCoverImageView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);
                mHandler.removeMessages(HANDLE_INVALIDATE_PROGRESS);
            }
        });
        mProgressView = (SeekBar) findViewById(R.id.record_progress);
        mProgressView.setProgress(0);
        // 进度条只显示，不响应拖动
        mProgressView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Makes the preview a square of screen width plus 5dp for the bar. At 3 px per dp on a
        // 1080-pixel-wide screen that is 1080 by 1095, and the bar's top margin of 1080 - 60 =
        // 1020 puts it 20dp above the video's bottom edge.
        int w = DeviceUtils.getScreenWidth(getContext());
        int h = w;
        setLayoutParams(new AbsListView.LayoutParams(w, h + DensityUtil.dip2px(getContext(), 5)));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        lp.setMargins(0, h - DensityUtil.dip2px(getContext(), 20), 0, 0);
        mProgressView.setLayoutParams(lp);
    }

    private void startVideo() {
        mSurfaceView.start();
        mCoverImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(HANDLE_INVALIDATE_PROGRESS);
    }

    private void stopVideo() {
        // Pauses the player; the cover stays hidden here, and only stop() or completion shows it
        // again.
        mSurfaceView.pause();
        mPlayButton.setVisibility(View.VISIBLE);
        mHandler.removeMessages(HANDLE_INVALIDATE_PROGRESS);
    }

    @Override
    protected void stop() {
        // Only acts once the inherited mDataLoaded flag is set.
        if (mDataLoaded) {
            stopVideo();
            mCoverImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void play(final Uri file) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Builds the cover off the main thread; a null thumbnail leaves the cover image
                // unchanged.
                mCoverBitmap = VideoHelper.createVideoThumbnailBitmap(file, 480);
                return mCoverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    mCoverImageView.setImageBitmap(result);
                }
            }
        }.execute();
        // Tapping the video toggles between pausing and playing, based on the player's current
        // state.
        mSurfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSurfaceView.isPlaying()) {
                    stopVideo();
                } else {
                    startVideo();
                }
            }
        });
        mSurfaceView.setVideoPath(file);
        // The play marker is shown even when autoplay follows, and startVideo hides it once the
        // 200 ms delay has passed.
        mPlayButton.setVisibility(View.VISIBLE);
        if (!mOnStop) {
            mBaseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startVideo();
                }
            }, 200);
        }
    }

    @Override
    protected View[] getContentViews() {
        return null;
    }
}
