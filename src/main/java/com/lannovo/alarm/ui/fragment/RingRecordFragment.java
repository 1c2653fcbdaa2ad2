/*
 * Lets the user record a voice clip, play it back, and read up to three example lines fetched from
 * the server. The RadioRecordView callbacks (start, restart, stop, listen) drive the
 * RadioRecorder. The recorder's completion listener checks the clip length and passes accepted
 * files to the hosting RingRecordActivity, which every path here casts getActivity() to. Playback
 * goes through the application-wide player engine, whose listener reports back here.
 * mCurrentRecordFile and mIsListening are the state that recording, playback and the engine
 * callbacks share.
 */
package com.lannovo.alarm.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.record.RadioRecorder;
import com.lannovo.alarm.ui.activity.RingRecordActivity;
import com.lannovo.alarm.ui.activity.RingVideoRecordActivity;
import com.lannovo.alarm.ui.view.RadioRecordAmplitudeView;
import com.lannovo.alarm.ui.view.RadioRecordView;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.UIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录制
 */

public class RingRecordFragment extends BaseFragment implements RadioRecordView.OnRecordListener {
    /**
     * Id for the example-text request; the cache callbacks use it to tell this request apart from
     * others, which go to the superclass.
     */
    private static final int REQUEST_ID_RING_EXAMPLE = 1;
    private RadioRecordView mRecordView;
    private RadioRecordAmplitudeView mRecordAmplitudeView;
    private RadioRecorder mRadioRecorder;
    /**
     * Filled only by a successful example response; while empty, refreshExampleText shows its
     * built-in fallback lines.
     */
    private List<String> exampleList;

    private TextView mExampleTextView1;
    private TextView mExampleTextView2;
    private TextView mExampleTextView3;

    /**
     * Receives the recorder's outcome after onRecordStop; both failure paths return the record
     * view to its ready state.
     */
    private RadioRecorder.OnRecordCompleteListener mOnRecordCompleteListener = new RadioRecorder.OnRecordCompleteListener() {
        @Override
        public void onError() {
            MyLog.logD("OnRecordCompleteListener.onError");
            UIHelper.shortToast(getActivity(), R.string.ring_record_toast_error);
            mRecordView.changeToReady();
        }

        @Override
        public void onComplete(File recordFile, long duration) {
            MyLog.logD("OnRecordCompleteListener.onComplete");
            // The limit is 5 * 1000 = 5000. A clip reported as 4200 is deleted and the view
            // resets; 7000 is kept and offered to the host.
            if (duration < 5 * 1000) { // 录音时长不能小于5秒
                mRadioRecorder.deleteRecordFile();
                UIHelper.shortToast(getActivity(), R.string.ring_record_toast_duration_too_short);
                mRecordView.changeToReady();
            } else {
                // Kept so onRecordListen has a file to play; this is the only place it is set.
                mCurrentRecordFile = recordFile;
                mRecordView.changeToListen();
                ((RingRecordActivity) getActivity()).showNextButton(recordFile, duration);
            }

        }
    };

    /**
     * The current record file on listen.
     */
    private File mCurrentRecordFile;

    /**
     * True from the moment playback starts in onRecordListen until a second tap, a stop or a
     * stream error; it decides which way the listen button toggles.
     */
    private boolean mIsListening;

    /**
     * Set on the application in onCreate so the shared player engine reports here. Stop and stream
     * error both clear mIsListening, so the next listen tap plays again. Only a stop returns the
     * button to its stopped state.
     */
    private PlayerEngineListener mRadioPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackStreamError() {
            MyLog.logD("onTrackStreamError");
            mIsListening = false;
            mRecordAmplitudeView.hide();
        }

        @Override
        public void onTrackStop() {
            MyLog.logD("onTrackStop");
            mIsListening = false;
            mRecordAmplitudeView.hide();
            mRecordView.changeToListenStop();
        }

        @Override
        public boolean onTrackStart() {
            MyLog.logD("onTrackStart");
            return true;
        }

        @Override
        public void onTrackProgress(int seconds, int numberOfVolume) {
            // Drives the playback timer on the amplitude view.
            mRecordAmplitudeView.setTimeText(seconds);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the views exist because setupViews hands this recorder to the amplitude
        // view.
        mRadioRecorder = new RadioRecorder();
        mRadioRecorder.setOnRecordCompleteListener(mOnRecordCompleteListener);

        AlarmApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);

        exampleList = new ArrayList<>();
        // The first load shows no loading dialog, unlike the refresh button; the result arrives in
        // onCacheSuccess or onCacheFailed.
        getCacheManager().register(REQUEST_ID_RING_EXAMPLE, ApiRequest.getRingSampleRequest(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ring_record, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mExampleTextView1 = (TextView) rootView.findViewById(R.id.example_txt1);
        mExampleTextView2 = (TextView) rootView.findViewById(R.id.example_txt2);
        mExampleTextView3 = (TextView) rootView.findViewById(R.id.example_txt3);

        mRecordView = (RadioRecordView) rootView.findViewById(R.id.radio_record);
        mRecordView.setOnRecordListener(this);

        mRecordAmplitudeView = (RadioRecordAmplitudeView) rootView.findViewById(R.id.radio_amplitude_view);
        mRecordAmplitudeView.setRadioRecorder(mRadioRecorder);
        // Hidden until recording or playback starts.
        mRecordAmplitudeView.hide();

        rootView.findViewById(R.id.example_refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both cache callbacks for this id dismiss the dialog.
                showLoadingDialog();
                getCacheManager().register(REQUEST_ID_RING_EXAMPLE, ApiRequest.getRingSampleRequest(), RingRecordFragment.this);
            }
        });

        rootView.findViewById(R.id.btn_record_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingVideoRecordActivity.launch(getActivity(), 1);
            }
        });
    }

    /**
     * Fills the three example views. With an empty list the fallback lines are used; otherwise the
     * first three entries are used and missing ones are blank. For example, a two-item list leaves
     * the third line empty. The third view is shown only when the larger screen dimension exceeds
     * 800.
     */
    private void refreshExampleText() {
        String text1;
        String text2;
        String text3;
        if (exampleList == null || exampleList.isEmpty()) {
            text1 = "师傅起床了，咱该上路取经去了！";
            text2 = "我是大光棍，光棍没媳妇，你不起床我上哪找媳妇！";
            text3 = "欧巴快起床！哼，怎么还在睡，在不起就来不及了！";
        } else {
            text1 = exampleList.get(0);
            text2 = exampleList.size() > 1 ? exampleList.get(1) : "";
            text3 = exampleList.size() > 2 ? exampleList.get(2) : "";
        }
        mExampleTextView1.setText(text1);
        mExampleTextView2.setText(text2);

        int maxScreen = Math.max(DeviceUtil.getScreenWidth(getActivity()), DeviceUtil.getScreenHeight(getActivity()));
        if (maxScreen > 800) {
            mExampleTextView3.setText(text3);
            mExampleTextView3.setVisibility(View.VISIBLE);
        } else {
            mExampleTextView3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object resultData) {
        if (requestId == REQUEST_ID_RING_EXAMPLE) {
            dismissLoadingDialog();
            Item<List> itemList = ApiResponse.getRingSampleList((String) resultData);
            // A null or empty-result response leaves the previous lines in place, but the text is
            // still refreshed below.
            if (itemList != null && itemList.result != null) {
                exampleList.clear();
                exampleList.addAll(itemList.result);
            }
            refreshExampleText();
        } else {
            super.onCacheSuccess(requestId, requestInfo, resultData);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
        if (requestId == REQUEST_ID_RING_EXAMPLE) {
            dismissLoadingDialog();
            // A failure still refreshes the views, so the fallback lines or the last loaded lines
            // appear.
            refreshExampleText();
        } else {
            super.onCacheFailed(requestId, requestInfo, e);
        }
    }

    @Override
    public void onRecordStart() {
        MyLog.logD("onRecordStart");
        recordStart();
    }

    @Override
    public void onRecordRestart() {
        MyLog.logD("onRecordRestart");
        // Discards the previous clip before recording again.
        mRadioRecorder.deleteRecordFile();
        recordStart();
    }

    /**
     * Hides the host's next button first, because any earlier clip is no longer the one on offer.
     * It then switches the view, starts the recorder and shows the amplitude meter.
     */
    private void recordStart() {
        ((RingRecordActivity) getActivity()).hideNextButton();
        mRecordView.changeToRecording();
        mRadioRecorder.start();
        mRecordAmplitudeView.show(true);
    }

    @Override
    public void onRecordStop() {
        MyLog.logD("onRecordStop");
        // The result arrives asynchronously through mOnRecordCompleteListener.
        mRadioRecorder.stop();
        mRecordAmplitudeView.hide();
    }

    @Override
    public void onRecordListen() {
        MyLog.logD("onRecordListen");
        // Does nothing but log until a clip has passed the length check and its file still exists.
        if (mCurrentRecordFile != null && mCurrentRecordFile.exists()) {

            // Toggles playback of the recorded file
            if (mIsListening) {
                mIsListening = false;

                AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
                mRecordView.changeToListenStop();
            } else {
                mIsListening = true;

                // The engine plays whatever Play is set on the application, so the file is wrapped
                // and set before play() is called.
                Play play = new Play();
                play.setStream(Uri.fromFile(mCurrentRecordFile));
                AlarmApplication.getInstance().setPlay(play);
                AlarmApplication.getInstance().getRadioPlayerEngineInterface().play();

                mRecordAmplitudeView.show(false);
                mRecordView.changeToListenStart();
            }
        } else {
            MyLog.logW("record file is null.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared player and any recording in progress, so neither outlives the fragment.
        AlarmApplication.getInstance().getRadioPlayerEngineInterface().stop();
        if (mRadioRecorder.isRecording()) {
            onRecordStop();
        }
    }
}
