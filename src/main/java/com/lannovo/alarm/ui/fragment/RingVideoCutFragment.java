/*
 * Lets the user trim a video to a clip of 5 to 30 seconds and then hands the result on. The layout
 * step sizes a square preview and loads a cover frame in the background. It also wires a
 * MediaEditView drag bar whose handle positions map to mBeginTime and mEndTime as fractions of
 * mTotalTime, which the player supplies once it is prepared. Tapping the video plays it, and a
 * delayed handler message pauses it at mEndTime and returns to the begin frame. The next button
 * runs an ffmpeg stream copy of the chosen range on a background task and passes the output file
 * and the range length to RingVideoCutActivity.
 */
package com.lannovo.alarm.ui.fragment;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.video.activity.BaseRecordFragment;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.ui.activity.RingVideoCutActivity;
import com.lannovo.alarm.ui.view.MediaEditView;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.VideoHelper;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.File;

public class RingVideoCutFragment extends BaseRecordFragment {
    /**
     * MSG_GEN_THUMB refreshes the cover after a drag settles, and MSG_STOP ends playback at the
     * end mark.
     */
    private static final int MSG_GEN_THUMB = 1;
    private static final int MSG_STOP = 2;

    private String mVideoPath;
    private MediaMetadataRetriever mRetriever;
    private ImageView mCoverImageView;
    private Bitmap mCoverBitmap;
    private MediaEditView mMediaEditView;
    private SurfaceVideoView mVideoView;
    private View mNextButton;
    private TextView mLeftTextView;
    private TextView mRightTextView;

    /**
     * All three are milliseconds. mTotalTime stays 0 until the first onPrepared, so drags before
     * then compute begin and end times of 0.
     */
    private long mBeginTime;
    private long mEndTime;
    private long mTotalTime;
    /**
     * Last handle positions in the drag view's units, kept so that only a handle that actually
     * moved is recomputed.
     */
    private int mLeftPos;
    private int mRightPos;
    private int mScreenWidth;

    /**
     * Bound to the looper of the thread that creates the fragment, so its messages run there and
     * may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GEN_THUMB) {
                // getFrameAtTime takes microseconds, hence the factor 1000: a begin of 2500 ms
                // asks for frame 2,500,000. Frames wider than 480 are scaled down.
                mCoverBitmap = createVideoThumbnailBitmap(480, mBeginTime * 1000);
                mCoverImageView.setImageBitmap(mCoverBitmap);
            } else if (msg.what == MSG_STOP) {
                // Pauses at the end mark. onVideoCompletion then shows the cover again and seeks
                // back to the begin time.
                mVideoView.pause();
                mVideoView.reOpen();
                onVideoCompletion();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments that hold the video path under extra_data.
        mVideoPath = getArguments().getString("extra_data");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ring_video_cut, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mCoverImageView = (ImageView) rootView.findViewById(R.id.preview_cover_image);
        int width = DeviceUtil.getScreenWidth(getActivity());
        View previewLayout = rootView.findViewById(R.id.preview_layout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewLayout.getLayoutParams();
        lp.width = width;
        lp.height = width;
        mScreenWidth = width;
        // Decodes the first cover frame off the main thread, then fits it to the screen width in
        // onPostExecute.
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... params) {
                mCoverBitmap = VideoHelper.createVideoThumbnailBitmap(mVideoPath, 480);
                return mCoverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    float bitmapWidth = result.getWidth();
                    float bitmapHeight = result.getHeight();
                    // The longer side is fitted to the screen width. Example: 1280x720 on a 1080
                    // screen gives radio 0.84375 and a 1080x607 view. Square frames keep the
                    // existing layout size.
                    if (bitmapWidth != bitmapHeight) {
                        if (bitmapWidth > bitmapHeight) {
                            float radio = mScreenWidth / bitmapWidth;
                            bitmapWidth *= radio;
                            bitmapHeight *= radio;
                        } else {
                            float radio = mScreenWidth / bitmapHeight;
                            bitmapWidth *= radio;
                            bitmapHeight *= radio;
                        }
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCoverImageView.getLayoutParams();
                        lp.width = (int) bitmapWidth;
                        lp.height = (int) bitmapHeight;
                    }
                    mCoverImageView.setImageBitmap(result);
                }
            }
        }.execute();
        mMediaEditView = (MediaEditView) rootView.findViewById(R.id.media_edit_view);
        mMediaEditView.setOnMediaEditListener(new MediaEditView.OnMediaDragListener() {
            @Override
            public void onMediaDrag(int totalLength, int leftPos, int rightPos) {

                // 根据视频总长度和时间轴总长度，计算出拖动位置对应的时间值并更新显示
                if (mLeftPos != leftPos) {
                    mLeftPos = leftPos;
                    // The float cast avoids integer division, which would give 0. Example:
                    // totalLength 600, leftPos 150 and mTotalTime 60000 give a begin of 15000 ms.
                    mBeginTime = (long) (mTotalTime * ((float) leftPos / totalLength));
                    mBeginTime = Math.min(mTotalTime, Math.max(0, mBeginTime));
                    mMediaEditView.setLeftText(VideoHelper.formatTime(mBeginTime));
                    mVideoView.seekTo((int)mBeginTime);
                    // Decodes a new cover only while paused, with a 200 ms delay. Removing the
                    // pending message first means a burst of drag events decodes just one frame.
                    if (!mVideoView.isPlaying()) {
                        if (mHandler.hasMessages(MSG_GEN_THUMB)) {
                            mHandler.removeMessages(MSG_GEN_THUMB);
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_GEN_THUMB, 200);
                    }
                }
                if (mRightPos != rightPos) {
                    mRightPos = rightPos;
                    // The right handle only updates its label. Playback is cut at the end mark by
                    // MSG_STOP instead of a seek here.
                    mEndTime = (long) (mTotalTime * ((float) rightPos / totalLength));
                    mEndTime = Math.min(mTotalTime, Math.max(0, mEndTime));
                    mRightTextView.setText(VideoHelper.formatTime(mEndTime));
                }
            }
        });
        mLeftTextView = (TextView) rootView.findViewById(R.id.left_text);
        mRightTextView = (TextView) rootView.findViewById(R.id.right_text);
        mMediaEditView.setTextView(mLeftTextView, mRightTextView);
        mVideoView = (SurfaceVideoView) rootView.findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The first prepare sets the range to the whole video. Any later prepare keeps the
                // chosen range and seeks to its begin.
                if (mTotalTime == 0) {
                    mTotalTime = mVideoView.getDuration();
                    mBeginTime = 0;
                    mEndTime = mTotalTime;
                    mRightTextView.setText(VideoHelper.formatTime(mTotalTime));
                } else {
                    mVideoView.seekTo((int) mBeginTime);
                }
            }
        });

        mVideoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                changeVideoSize(width, height);
            }
        });
        // 播放结束
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompletion();
            }
        });

        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    stopVideo();
                } else {
                    startVideo();
                }
            }
        });
        mVideoView.setVideoPath(mVideoPath);

        mNextButton = rootView.findViewById(R.id.next_btn);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds are inclusive, 5000 to 30000 ms. A 4 s selection only shows the error
                // toast.
                long duration = mEndTime - mBeginTime;
                if (duration >= 5000 && duration <= 30000) {
                    cutVideo();
                } else {
                    UIHelper.shortToast(getActivity(), R.string.ring_record_video_cut_toast_time_error);
                }
            }
        });
    }

    /**
     * Shrinks the video view to fit a square of mScreenWidth while keeping the aspect ratio.
     * Smaller videos are not enlarged. Example: 720x1280 on a 1080 screen passes the width check,
     * then the height step scales by 0.84375 to 607x1080.
     */
    private void changeVideoSize(float width, float height) {
        boolean changed = false;
        if (width > mScreenWidth) {
            float radio = mScreenWidth / width;
            width *= radio;
            height *= radio;
            changed = true;
        }
        if (height > mScreenWidth) {
            float radio = mScreenWidth / height;
            width *= radio;
            height *= radio;

            changed = true;
        }
        if (changed) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            lp.width = (int) width;
            lp.height = (int) height;
        }
    }


    private boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    private void startVideo() {
        mVideoView.start();
        mCoverImageView.setVisibility(View.GONE);
        // Plays from the current position and schedules the stop for the time left until the end
        // mark. Example: end 20000 and position 12000 stop after 8000 ms. A position past the end
        // gives a negative delay, which Handler treats as 0.
        mHandler.sendEmptyMessageDelayed(MSG_STOP, mEndTime - mVideoView.getCurrentPosition());
    }
    private void stopVideo() {
        mVideoView.pause();
        // Dropping MSG_STOP keeps a stale stop from later pausing and rewinding a clip the user
        // resumes.
        mHandler.removeMessages(MSG_STOP);
    }

    private void cutVideo() {
        new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPreExecute() {
                showProgress("", getString(R.string.ring_record_video_cut_progress_message));
            }

            @Override
            protected String doInBackground(Void... params) {
                // The begin time and the length are cut down to whole seconds. Example: begin
                // 12750 and end 21650 give -ss 00:00:12 -t 00:00:08. The activity still receives
                // the millisecond length mEndTime - mBeginTime.
                String outputPath = VideoHelper.createNewVideoCacheFile();
                // -t takes the length of the clip, not its end position
                String param = String.format("ffmpeg -y -i %s -strict experimental -vcodec copy -acodec copy -ss %s -t %s %s",
                        mVideoPath, formatCutSecond((int)(mBeginTime/1000)), formatCutSecond((int)((mEndTime - mBeginTime)/1000)),
                        outputPath);
                // The return value is not checked. Success is judged in onPostExecute only by
                // whether the output file exists.
                UtilityAdapter.FFmpegRun("", param);
                return outputPath;
            }

            @Override
            protected void onPostExecute(String result) {
                hideProgress();
                File video = new File(result);
                // A missing output file shows the cut error toast, and the user stays on this
                // screen.
                if (video.exists()) {
                    ((RingVideoCutActivity)getActivity()).launchVideoRecord(video, mEndTime - mBeginTime);
                } else {
                    UIHelper.shortToast(getActivity(), R.string.ring_record_video_cut_toast_error);
                }
            }
        }.execute();

    }

    /**
     * Whole seconds only, so callers pass truncated values. Hours are not wrapped: 3725 gives
     * "01:02:05".
     */
    private String formatCutSecond(int second) {
        // hh:mm:ss, two digits each: 7 becomes "00:00:07" and 75 becomes "00:01:15".
        return String.format("%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
    }

    /**
     * Shared by the player's completion listener and MSG_STOP, so both kinds of stop leave the
     * cover shown at the begin frame.
     */
    private void onVideoCompletion() {
        mCoverImageView.setVisibility(View.VISIBLE);
        mVideoView.seekTo((int) mBeginTime);
    }

    /**
     * Returns the frame at time in microseconds, scaled so its width is at most target, or null
     * when the frame cannot be read. Example: 1280x720 with target 480 scales by 0.375 to 480x270.
     */
    private Bitmap createVideoThumbnailBitmap(int target, long time) {
        Bitmap bitmap = null;
        try {
            // The retriever is created once and reused, so repeated drags do not reopen the file.
            if (mRetriever == null) {
                mRetriever = new MediaMetadataRetriever();
                mRetriever.setDataSource(mVideoPath);
            }
            bitmap = mRetriever.getFrameAtTime(time);
        } catch (IllegalArgumentException ex) {
            // Unreadable video; fall through with a null bitmap
        } catch (RuntimeException ex) {
            // Unreadable video; fall through with a null bitmap
        }
        if (bitmap == null) {
            return null;
        }

        // Scale down the bitmap if it's too large.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > target) {
            float scale = (float) target / width;
            int w = Math.round(scale * width);
            int h = Math.round(scale * height);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }


}
