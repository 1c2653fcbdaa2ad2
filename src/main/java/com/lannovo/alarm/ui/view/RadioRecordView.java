/*
 * A record button that turns touches into OnRecordListener calls according to its mode: ready,
 * recording or listen. The mode changes only when the host calls the changeTo methods. A message
 * polled every 100 ms stops recording after 30 s. In listen mode, a press held 900 ms restarts
 * recording and a shorter tap triggers listen.
 */
package com.lannovo.alarm.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.UIHelper;

public class RadioRecordView extends LinearLayout implements View.OnTouchListener {

    public interface OnRecordListener {
        public void onRecordStart();

        public void onRecordStop();

        public void onRecordListen();

        public void onRecordRestart();
    }

    private ImageView mImageView;

    private TextView mTextView;

    private static final int STATUS_READY = 1;

    private static final int STATUS_RECORDING = 2;

    private static final int STATUS_LISTEN = 3;

    private static final long RESTART_RECORD_DELAY = 900;

    private int mStatus = STATUS_READY;

    private OnRecordListener mListener;

    private static final int MSG_RESTART_RECORD = 1;

    private static final int MSG_COUNTDOWN = 2;

    private long mRecordBeginTime;

    /**
     * Set when a press starts in listen mode; on release it marks the press as a tap to listen
     * rather than a long press that has already restarted recording.
     */
    private boolean mListenerClicked;

    private SafeHandler mHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESTART_RECORD) {
                // Clearing the flag keeps the later release from being treated as a listen tap.
                mListenerClicked = false;
                if (mListener != null) {
                    mListener.onRecordRestart();
                }

                // The 30 s window starts over for the restarted recording.
                mRecordBeginTime = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 100);
            } else if (msg.what == MSG_COUNTDOWN) {
                // Stops once more than 30,000 ms have passed. The check runs every 100 ms, so the
                // stop may come up to about 100 ms late, and the loop is not rescheduled
                // afterwards.
                if (System.currentTimeMillis() - mRecordBeginTime > 30 * 1000) {
                    if (mListener != null) {
                        mListener.onRecordStop();
                    }

                    UIHelper.shortToast(getContext(), "最多只能录制30秒");
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 100);
                }
            }
        }
    };

    public RadioRecordView(Context context) {
        super(context);
        init();
    }

    public RadioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RadioRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.radio_record_view, this);

        mImageView = (ImageView) findViewById(R.id.image);
        mImageView.setOnTouchListener(this);

        mTextView = (TextView) findViewById(R.id.text);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // In listen mode the press is not acted on at once: a restart is queued 900 ms ahead
            // and cancelled on release if it has not yet fired.
            if (mStatus == STATUS_LISTEN) {
                mListenerClicked = true;
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_RECORD, RESTART_RECORD_DELAY);
            } else if (mStatus == STATUS_READY) {
                if (mListener != null) {
                    mListener.onRecordStart();
                }

                // Recording time is counted from the press, not from when the host switches the
                // view to recording mode.
                mRecordBeginTime = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 100);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The countdown runs only while the button is held; every release cancels it.
            mHandler.removeMessages(MSG_COUNTDOWN);
            // onRecordStop fires only if the host has already switched the view to recording with
            // changeToRecording.
            if (mStatus == STATUS_RECORDING) {
                if (mListener != null) {
                    mListener.onRecordStop();
                }
            } else if (mListenerClicked && mStatus == STATUS_LISTEN) {
                mListenerClicked = false;
                mHandler.removeMessages(MSG_RESTART_RECORD);
                if (mListener != null) {
                    mListener.onRecordListen();
                }
            }
        }
        // Consuming the DOWN event is what makes the matching UP or CANCEL reach this listener.
        return true;
    }

    public void changeToRecording() {
        mImageView.setImageResource(R.drawable.btn_radio_recording);
        mTextView.setText(R.string.ring_record_btn_recording);
        mStatus = STATUS_RECORDING;
    }

    public void changeToReady() {
        mImageView.setImageResource(R.drawable.btn_radio_record);
        mTextView.setText(R.string.ring_record_btn_record);
        mStatus = STATUS_READY;
    }

    public void changeToListen() {
        mImageView.setImageResource(R.drawable.btn_radio_listen);
        mTextView.setText(R.string.ring_record_btn_listen);
        mStatus = STATUS_LISTEN;
    }

    /**
     * Only the image changes; the mode stays listen, so touches keep their listen-mode handling.
     */
    public void changeToListenStart() {
        mImageView.setImageResource(R.drawable.btn_radio_listen_stop);
    }

    public void changeToListenStop() {
        mImageView.setImageResource(R.drawable.btn_radio_listen);
    }
}
