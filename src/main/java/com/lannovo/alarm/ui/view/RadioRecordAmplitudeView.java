/*
 * A record or playback indicator with an elapsed-time label and a level image. show starts a loop
 * on a handler every 250 ms. Message 1 (recording) reads the recorder's duration and max
 * amplitude, and message 2 (playback) shows a random level. Each message re-queues itself until
 * hide removes both, and setRadioRecorder must be called before show(true).
 */
package com.lannovo.alarm.ui.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.record.RadioRecorder;
import com.lannovo.alarm.util.RandomUtil;
import com.lannovo.alarm.util.SafeHandler;

public class RadioRecordAmplitudeView extends FrameLayout {

    private final long DURATION_TIME = 250;

    private ImageView mImageView;

    private TextView mTimeTextView;

    private RadioRecorder mRadioRecorder;

    private SafeHandler mHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Elapsed time is shown in whole seconds, so 7500 ms gives 00:07.
                int seconds = (int) (mRadioRecorder.getDurationTime() / 1000);
                if (seconds < 10) {
                    mTimeTextView.setText("00:0" + seconds);
                } else {
                    mTimeTextView.setText("00:" + seconds);
                }
                sendEmptyMessageDelayed(1, DURATION_TIME);
                // The maximum amplitude is divided by 600 before getAmplitudeImageResource maps it
                // to an image.
                mImageView.setImageResource(getAmplitudeImageResource(mRadioRecorder.getMaxAmplitude() / 600));
            } else {
                mImageView.setImageResource(getAmplitudeImageResource(RandomUtil.randomPositiveInt(10)));
                sendEmptyMessageDelayed(2, DURATION_TIME);
            }

        }
    };

    public RadioRecordAmplitudeView(Context context) {
        super(context);
        init();
    }

    public RadioRecordAmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioRecordAmplitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.radio_record_amplitude_view, this);

        mImageView = (ImageView) findViewById(R.id.image);
        mTimeTextView = (TextView) findViewById(R.id.time_txt);
    }

    /**
     * Each call queues a new self-repeating message, so calling show again before hide runs two
     * loops side by side.
     */
    public void show(boolean isRecord) {
        setVisibility(View.VISIBLE);
        mTimeTextView.setText("00:00");
        if (isRecord) {
            TextView state = (TextView) findViewById(R.id.state_txt);
            state.setText(R.string.ring_record_recording);
            mHandler.sendEmptyMessageDelayed(1, DURATION_TIME);
        } else {
            TextView state = (TextView) findViewById(R.id.state_txt);
            state.setText(R.string.ring_record_playing);
            mHandler.sendEmptyMessageDelayed(2, DURATION_TIME);
        }
    }

    public void setTimeText(int currentSeconds) {
        if (currentSeconds < 10) {
            mTimeTextView.setText("00:0" + currentSeconds);
        } else {
            mTimeTextView.setText("00:" + currentSeconds);
        }
    }

    public void setRadioRecorder(RadioRecorder recorder) {
        mRadioRecorder = recorder;
    }

    /**
     * Removing both message types ends whichever loop show started.
     */
    public void hide() {
        setVisibility(View.GONE);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
    }

    private int getAmplitudeImageResource(int ratio) {
        // Ratios above 1 become 20 times log10 of the ratio and are then grouped in steps of 4.
        // For example, an amplitude of 6000 gives a ratio of 10, then 20 and index 5, so
        // radio_power_3. An amplitude of 30000 gives 50, then 33 after truncation and index 8, so
        // radio_power_4. Ratios 0 and 1 give index 0, so radio_power_1.
        if (ratio > 1) {
            ratio = (int) (20 * Math.log10(ratio));
        }

        int index = ratio / 4;
        int res;
        switch (index) {
            case 0:
            case 1:
                res = R.drawable.radio_power_1;
                break;
            case 2:
            case 3:
                res = R.drawable.radio_power_2;
                break;
            case 4:
            case 5:
                res = R.drawable.radio_power_3;
                break;
            default:
                res = R.drawable.radio_power_4;
                break;
        }

        return res;
    }
}
