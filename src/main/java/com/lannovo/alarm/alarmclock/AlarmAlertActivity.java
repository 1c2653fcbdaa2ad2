/*
 * Alert screen that reuses the full-screen alarm activity unchanged.
 */
package com.lannovo.alarm.alarmclock;

public class AlarmAlertActivity extends AlarmAlertFullScreenActivity {

}
