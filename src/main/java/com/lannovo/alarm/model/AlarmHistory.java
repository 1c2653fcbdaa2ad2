/*
 * Alarm subclass that Gson fills with the ring an alarm played, that ring's owner id, a random
 * flag kept as a string, and a tag name.
 */
package com.lannovo.alarm.model;

import com.lannovo.alarm.alarmclock.Alarm;
import com.google.gson.annotations.SerializedName;

public class AlarmHistory extends Alarm {

    private static final long serialVersionUID = -405257902246322520L;

    @SerializedName("otherUserId")
    public String mRingOwnerUserId;

    @SerializedName("subject")
    public Ring mRing;

    @SerializedName("isRand")
    public String mIsRandom;

    @SerializedName("tagName")
    public String mTemplateType;

}
