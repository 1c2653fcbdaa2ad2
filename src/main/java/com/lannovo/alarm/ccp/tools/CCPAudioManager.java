package com.lannovo.alarm.ccp.tools;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes voice playback to the earpiece or the speaker, and back.
 */
public final class CCPAudioManager {

    private static CCPAudioManager sInstance;

    private CCPAudioManager() {
    }

    public static synchronized CCPAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new CCPAudioManager();
        }
        return sInstance;
    }

    public void switchSpeakerEarpiece(Context context, boolean earpiece) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(!earpiece);
    }

    public void resetSpeakerState(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
    }
}
