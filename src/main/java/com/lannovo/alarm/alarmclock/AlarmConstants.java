/*
 * Holds one shared constant: the preferences name "Alarm".
 */
package com.lannovo.alarm.alarmclock;

public class AlarmConstants {
    public static final String PREFERENCES = "Alarm";
}
