/*
 * Runs a radio player engine inside a started service and relays its playback events to a listener
 * kept by the application object. onCreate builds the engine, hooks it to a forwarding listener,
 * subscribes to call-state changes and publishes the engine through AlarmApplication. Start
 * intents then steer the engine, and onDestroy undoes each of the onCreate steps. Callers never
 * bind; they send actions. The station to play and the listener to notify are both read from
 * AlarmApplication rather than from the intent.
 */
package com.lannovo.alarm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.media.PlayerEngine;
import com.lannovo.alarm.media.PlayerEngineListener;
import com.lannovo.alarm.media.RadioPlayerEngineImpl;
import com.lannovo.alarm.util.MyLog;

public class RadioPlayerService extends Service {
    private static final String TAG = RadioPlayerService.class.getSimpleName();

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_BIND_LISTENER = "bind_listener";

    private PlayerEngineListener mRemoteEngineListener;
    private PlayerEngine mPlayerEngine;

    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    /**
     * Forwards every engine event to whichever remote listener is current, so the engine keeps one
     * fixed listener while the receiver can be swapped by ACTION_BIND_LISTENER; with no receiver
     * bound, events are dropped.
     */
    private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {
        public void onTrackBuffering(int percent) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackBuffering(percent);
            }
        }

        public void onTrackProgress(int position, int duration) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackProgress(position, duration);
            }
        }

        public void onTrackStop() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStop();
            }
        }

        public boolean onTrackStart() {
            if (mRemoteEngineListener != null) {
                return mRemoteEngineListener.onTrackStart();
            }
            // With no remote listener bound, onTrackStart answers true.
            return true;
        }

        public void onTrackPause() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackPause();
            }
        }

        public void onTrackStreamError() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStreamError();
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the engine only through start intents and
        // AlarmApplication.
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.logD(TAG, "Radio Player Service onCreate");
        mPlayerEngine = new RadioPlayerEngineImpl();
        mPlayerEngine.setListener(mLocalEngineListener);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
               MyLog.logW(TAG, "onCallStateChanged");
                // Any call state other than 0 (idle), such as ringing or off-hook, pauses
                // playback; nothing here resumes it when the call ends.
                if (state != PhoneStateListener.LISTEN_NONE) {
                    if (mPlayerEngine != null) {
                        mPlayerEngine.pause();
                    }
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Once published here, the application can reach this engine until onDestroy clears it.
        AlarmApplication.getInstance().setServiceRadioPlayerEngine(mPlayerEngine);
        mRemoteEngineListener = AlarmApplication.getInstance().fetchRadioPlayerEngineListener();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            String action = intent.getAction();
            MyLog.logD(TAG, "Radio Player Service onStart - " + action);
            // stopSelfResult stops the service only if startId is the latest start request, so a
            // stop that races a newer start request is ignored.
            if (action.equals(ACTION_STOP)) {
                stopSelfResult(startId);
            } else if (action.equals(ACTION_BIND_LISTENER)) {
                mRemoteEngineListener = AlarmApplication.getInstance().fetchRadioPlayerEngineListener();
            } else {
                // Any action other than stop or bind_listener reloads the station if needed, and
                // only ACTION_PLAY then starts playback, so other actions just prepare the engine.
                updatePlay();
                if (action.equals(ACTION_PLAY)) {
                    mPlayerEngine.play();
                }
            }
        }
    }

    private void updatePlay() {
        // Compared by reference: the station is reopened only when the application holds a
        // different object from the one the engine has open.
        if (mPlayerEngine.getPlay() != AlarmApplication.getInstance().fetchRadioPlay()) {
            mPlayerEngine.openPlay(AlarmApplication.getInstance().fetchRadioPlay());
        }
    }

    @Override
    public void onDestroy() {
        MyLog.logD(TAG, "Radio Player Service onDestroy");
        // Unpublished first so no caller reaches the engine after it is stopped and nulled below.
        AlarmApplication.getInstance().setServiceRadioPlayerEngine(null);
        mPlayerEngine.stop();
        mPlayerEngine = null;
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

}
