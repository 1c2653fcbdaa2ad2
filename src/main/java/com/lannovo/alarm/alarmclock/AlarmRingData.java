/*
 * Returns a new audio Ring on each call, pointing at the raw resource alarm1 inside the app
 * package.
 */
package com.lannovo.alarm.alarmclock;

import com.lannovo.alarm.model.Ring;

/**
 * The ring bundled with the app, used when no downloaded ring is ready.
 */
public class AlarmRingData {

    public static Ring getDefaultRing() {
        Ring ring = new Ring();
        ring.mRingId = "alarm1";
        ring.mTitle = "默认铃声";
        ring.mResourceType = Ring.RES_TYPE_AUDIO;
        ring.mResourceName = "android.resource://com.lannovo.alarm/raw/alarm1";
        return ring;
    }
}
