/*
 * Creates a one-off alarm set one minute ahead, using the account's guide ring, and starts
 * downloading that ring in onCreate. It then runs a five-step countdown on mHandler that swaps the
 * digit image and plays a tick each second. setupViews plays the first tick and posts the first
 * message, and each handled message posts the next. At four the alarm is saved and an
 * alarm-list-change broadcast is sent. At zero the alert screen opens, the guide is marked done
 * and the host activity finishes. onDestroy stops pending ticks and tears down the download.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.AlarmAlertActivity;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.business.DownloadRingBusiness;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

import java.util.ArrayList;

public class GuideAlarmFragment extends BaseFragment {

    private Alarm mAlarm;
    private ImageView mCountdownImageView;
    /**
     * Each message decrements mCount and acts on the new value. With mCount starting at 5 and one
     * message per second from setupViews, the steps run 4, 3, 2, 1, 0 at about 1 to 5 seconds.
     * Only the non-zero steps post another message, so the chain stops at zero.
     */
    private Handler mHandler = new SafeHandler() {

        @Override
        public void handleMessage(Message msg) {
            mCount--;
            if (mCount == 4) {
                // The alarm is stored on the first tick rather than in onCreate, and listeners are
                // then told the list changed.
                Alarms.addAlarm(getActivity(), mAlarm);
                Intent alarmChangedIntent = new Intent("cxwx.action.ALARM_LIST_CHANGE");
                getLocalBroadcastManager().sendBroadcast(alarmChangedIntent);
                playCountdownSound();
                mCountdownImageView.setImageResource(R.drawable.guide_alarm_4);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (mCount == 3) {
                playCountdownSound();
                mCountdownImageView.setImageResource(R.drawable.guide_alarm_3);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (mCount == 2) {
                playCountdownSound();
                mCountdownImageView.setImageResource(R.drawable.guide_alarm_2);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (mCount == 1) {
                playCountdownSound();
                mCountdownImageView.setImageResource(R.drawable.guide_alarm_1);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (mCount == 0) {
                playCountdownSoundZero();
                mCountdownImageView.setImageResource(R.drawable.guide_alarm_0);
                
                // The alert activity gets the in-memory alarm and its time as extras, and starts
                // in a new task because the host activity finishes right after.
                Intent alarmAlert = new Intent(getActivity(), AlarmAlertActivity.class);
                alarmAlert.putExtra("intent.extra.alarm", mAlarm);
                alarmAlert.putExtra("extra_alarm_time", mAlarm.alarmTime);
                alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alarmAlert);
                GuideHelper.setGuide("guide_alarm", true);
                getActivity().finish();
            }
        }
    };
    private SoundPool mSoundPool;
    private int mCountdownSoundId;
    private int mCountdownSoundZeroId;
    /**
     * Countdown value read by the handler. It starts one above the first shown digit because every
     * message decrements before checking.
     */
    private volatile int mCount = 5;
    private DownloadRingBusiness mDownloadRingBusiness;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At most two sounds can play at once on the music stream. Both clips are loaded up front
        // so each tick only has to call play.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        try {
            mCountdownSoundId = mSoundPool.load(getActivity(), R.raw.countdown_sound, 1);
            mCountdownSoundZeroId = mSoundPool.load(getActivity(), R.raw.countdown_sound_zero, 1);
        } catch (Exception e) {
            // A load failure is only logged. The sound ids then keep their default of zero.
            MyLog.logE(e.getMessage(), e);
        }

        // The guide ring is chosen by the account's sex, and its fields are copied onto a fresh
        // alarm below.
        Ring ring = AlarmApplication.getInstance().getAlarmGuideRing(getAccount().getSex());
        Alarm alarm = new Alarm();
        alarm.alarmTime = System.currentTimeMillis() + 1 * 60 * 1000; // 一分钟后响铃
        alarm.vibrate = false;
        alarm.periodDay = "";
        alarm.alarmType = 0;
        alarm.ringToneId = new ArrayList<String>();
        alarm.ringToneId.add(ring.mRingId);

        // A ring resource type of "V" maps to 1 and anything else to 0. The download URL below
        // maps 1 back to "V" and 0 to "S", so a ring typed "X" would be fetched as "S".
        alarm.ringResourceType = StringUtil.equals(ring.mResourceType, "V") ? 1 : 0;
        alarm.ringResourceId = ring.mResourceName;
        alarm.ringToneType = 0;
        alarm.ringToneName = ring.mTitle;
        alarm.ringOwnerId = ring.mUserId;
        // Owner name and header are filled only when the ring carries a user, and otherwise stay
        // unset.
        if (ring.mUser != null) {
            alarm.ringOwnerName = ring.mUser.mNickName;
            alarm.ringOwnerHeader = ring.mUser.mHeadImageName;
        }

        alarm.templateType = "体验";
        alarm.enabled = false;
        mAlarm = alarm;
        mDownloadRingBusiness = new DownloadRingBusiness(alarm.ringToneId.get(0), alarm.ringToneName,
                UrlHelper.getRingFileUrl(alarm.ringResourceId, alarm.ringResourceType == 1 ? "V" : "S"),
                alarm.getRing(getActivity()));
        mDownloadRingBusiness.download();
    }

    @Override
    public void onDestroy() {
        // Drops every queued countdown message so no tick runs after the fragment is gone, since a
        // tick would touch getActivity and the views.
        mHandler.removeCallbacksAndMessages(null);
        mDownloadRingBusiness.destroy();
        super.onDestroy();

    }

    private void playCountdownSound() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float streamVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        // The current music-stream volume is passed as both the left and right volume, at priority
        // 1, with no loop and normal rate.
        mSoundPool.play(mCountdownSoundId, streamVolume, streamVolume, 1, 0, 1.0f);
    }

    private void playCountdownSoundZero() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float streamVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        mSoundPool.play(mCountdownSoundZeroId, streamVolume, streamVolume, 1, 0, 1.0f);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_alarm, null);
        setupViews(inflater, view);
        return view;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        super.setupViews(inflater, view);
        mCountdownImageView = (ImageView) view.findViewById(R.id.countdown_image);
        // An "F" account gets the boy alert image, and every other value, including an unset sex,
        // gets the girl image.
        if (StringUtil.equals(getAccount().getSex(), "F")) {
            ((ImageView) (view.findViewById(R.id.alert_image))).setImageResource(R.drawable.guide_alarm_alert_boy);
        } else {
            ((ImageView) (view.findViewById(R.id.alert_image))).setImageResource(R.drawable.guide_alarm_alert_girl);
        }
        // Plays the first tick immediately. The message posted next arrives a second later and
        // moves the count to 4.
        playCountdownSound();
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

}
