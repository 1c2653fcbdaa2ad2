/*
 * Holds one alarm row of the alarm content provider as a plain object. The cursor constructor
 * reads each field by a fixed column index from Columns, and the no-argument constructor builds an
 * alarm with defaults and no row ID. Columns names the provider URI, the column names, the query
 * projection and the position of each column in that projection, so a cursor queried with
 * ALARM_QUERY_COLUMNS can be read by the first constructor. The ring-tone IDs are stored as one
 * comma-joined string and kept here as a list. setRingToneId merges new ring IDs into that list,
 * and getRing picks the Ring to play from the list, the ring type and the state of each ring
 * package.
 */
package com.lannovo.alarm.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lannovo.alarm.R;
import com.lannovo.alarm.download.PackageInfos;
import com.lannovo.alarm.download.PackageState;
import com.lannovo.alarm.model.BaseData;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.RandomUtil;
import com.lannovo.alarm.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Alarm extends BaseData implements Serializable {
    /**
     * Row ID from the provider; the no-argument constructor sets -1.
     */
    public int _id;

    /**
     * Epoch milliseconds; AlarmHelper.isSameAlarm compares only the hour and minute of this value.
     */
    public long alarmTime;
    /**
     * milliseconds
     */
    public long delayTime;

    public int maxDelayCount;

    public boolean vibrate;
    public String title;
    /**
     * milliseconds
     */
    public long timeBegin;
    /**
     * milliseconds
     */
    public long timeEnd;

    /**
     * Weekday repeat pattern; AlarmHelper.getWeekPeriod reads any digit 1 to 7 in it as one
     * weekday.
     */
    public String periodDay;
    /**
     * Interval repeat held as a millisecond count in text form, which AlarmHelper.getDayPeriod
     * shows in whole hours; a non-empty value here or in periodDay makes isRepeatSet true.
     */
    public String periodDuration;

    public boolean enabled;

    /**
     * Ring Type
     */
    public int ringToneType;
    /**
     * Never null after either constructor, so setRingToneId and getRing iterate it without a null
     * check.
     */
    public List<String> ringToneId;
    public String ringToneName;
    public String ringTonePath;
    /**
     * In getRing, 1 gives the built ring the resource type "V" and any other value gives "S".
     */
    public int ringResourceType;
    public String ringResourceId;
    public String userId;
    public int alarmType;
    public String templateType;
    public boolean isDelete;

    public String serverId;
    public long serverVersion;
    /**
     * Columns.DEFAULT_SORT_ORDER sorts rows on this column, earliest first.
     */
    public long nextAlarmTime;
    public String ringOwnerName;
    public String ringOwnerId;
    public String ringOwnerHeader;
    /**
     * This alarm is silent
     */
    public boolean silent;
    public boolean isCancel;

    /**
     * Create a new Alarm pojo.
     */
    public Alarm(Cursor c) {

        // Each index constant must match the position of its column in
        // Columns.ALARM_QUERY_COLUMNS, so the cursor has to come from a query with that
        // projection; flags are stored as integers, and only 1 counts as true.
        _id = c.getInt(Columns.ALARM_ID_INDEX);
        userId = c.getString((Columns.ALARM_USER_ID_INDEX));
        title = c.getString(Columns.ALARM_TITLE_INDEX);
        vibrate = c.getInt(Columns.ALARM_VIBRATE_INDEX) == 1;
        enabled = c.getInt(Columns.ALARM_ENABLED_INDEX) == 1;
        alarmTime = c.getLong(Columns.ALARM_ALARM_TIME_INDEX);
        delayTime = c.getLong(Columns.ALARM_DELAY_TIME_INDEX);
        maxDelayCount = c.getInt(Columns.ALARM_MAX_DELAY_COUNT_INDEX);
        periodDay = c.getString(Columns.ALARM_PERIOD_DAY_INDEX);
        periodDuration = c.getString(Columns.ALARM_PERIOD_DURATION_INDEX);
        timeBegin = c.getLong(Columns.ALARM_TIME_BEGIN_INDEX);
        timeEnd = c.getLong(Columns.ALARM_TIME_END_INDEX);
        ringToneName = c.getString(Columns.ALARM_RING_TONE_NAME_INDEX);
        ringTonePath = c.getString(Columns.ALARM_RING_TONE_PATH_INDEX);
        ringResourceType = c.getInt(Columns.ALARM_RING_RESOURCE_TYPE_INDEX);
        ringResourceId = c.getString(Columns.ALARM_RING_RESOURCE_ID_INDEX);

        ringToneType = c.getInt(Columns.ALARM_RING_TONE_TYPE_INDEX);
        alarmType = c.getInt(Columns.ALARM_ALARM_TYPE_INDEX);
        templateType = c.getString(Columns.ALARM_TEMPLATE_TYPE_INDEX);
        isDelete = c.getInt(Columns.ALARM_IS_DELETE_INDEX) == 1;
        serverId = c.getString(Columns.ALARM_SERVER_ID_INDEX);
        serverVersion = c.getLong(Columns.ALARM_SERVER_VERSION_INDEX);
        nextAlarmTime = c.getLong(Columns.ALARM_NEXT_ALARM_TIME_INDEX);
        ringOwnerName = c.getString(Columns.ALARM_RING_OWNER_NAME_INDEX);
        ringOwnerId = c.getString(Columns.ALARM_RING_OWNER_ID_INDEX);
        ringOwnerHeader = c.getString(Columns.ALARM_RING_OWNER_HEADER_INDEX);
        // An empty or null string leaves ringToneId null until the check below replaces it with an
        // empty list.
        String ringToneIdStr = c.getString(Columns.ALARM_RING_TONE_ID_INDEX);
        if (StringUtil.isNotEmpty(ringToneIdStr)) {
            ringToneId = StringUtil.string2List(ringToneIdStr, ",", true);
        }
        if (ringToneId == null) {
            ringToneId = new LinkedList<String>();
        }
        isCancel = c.getInt(Columns.ALARM_IS_CANCEL_INDEX) == 1;
        // The literal path "silent" flags a silent alarm and is kept as the path; otherwise an
        // empty path falls back to the bundled raw alarm resource URI, the same default the
        // no-argument constructor sets.
        if ("silent".equals(ringTonePath)) {
            MyLog.logD("AlarmClock", "Alarm is marked as silent");
            silent = true;
        } else {
            if (StringUtil.isEmpty(ringTonePath)) {
                ringTonePath = "android.resource://com.lannovo.alarm" + "/raw/alarm";
            }
        }
    }

    /**
     * Sets the time to now, a snooze of 5 × 60 × 1000 = 300000 ms up to 5 times, vibration on, the
     * bundled ring path and an empty ID list; other fields keep Java defaults, such as enabled
     * false and ringToneType 0.
     */
    public Alarm() {

        _id = -1;
        Calendar c = Calendar.getInstance();
        //void setTimeInMillis(long millis) : 方法用于设置日期的毫秒值。
        c.setTimeInMillis(System.currentTimeMillis());
        alarmTime = c.getTimeInMillis();
        delayTime = 5 * 60 * 1000;
        maxDelayCount = 5;

        vibrate = true;
        ringTonePath = "android.resource://com.lannovo.alarm" + "/raw/alarm";
        ringToneId = new ArrayList<String>();
    }

    /**
     * Falls back to the localized default label when the title is null or empty.
     */
    public String getLabelOrDefault(Context context) {
        if (title == null || title.length() == 0) {
            return context.getString(R.string.alarms_default_label);
        }
        return title;
    }

    /**
     * Equality and hash code use only _id, so two alarms with the same row ID are equal even if
     * every other field differs, and any two alarms built with the no-argument constructor (_id
     * -1) are equal too.
     */
    @Override
    public int hashCode() {
        return _id;
    }

    @Override
    public boolean equals(Object oth) {
        if (oth instanceof Alarm) {
            return _id == ((Alarm) oth)._id;
        }
        return false;
    }

    /**
     * True when a weekday pattern or an interval is set; only both being null or empty gives
     * false.
     */
    public boolean isRepeatSet() {
        return StringUtil.isNotEmpty(periodDay) || StringUtil.isNotEmpty(periodDuration);
    }

    /**
     * Provider contract for the alarm table; _ID comes from BaseColumns.
     */
    public static class Columns implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.lannovo.alarm/alarm");

        public static final String USER_ID = "uid";
        public static final String TITLE = "title";
        /**
         * <P>Time is measured in milliseconds since the epoch, as per System.currentTimeMillis().</P>
         */
        public static final String ALARM_TIME = "alarm_time";
        public static final String DELAY_TIME = "delay_time";
        public static final String MAX_DELAY_COUNT = "max_delay_count";

        public static final String VIBRATE = "vibrate";
        public static final String ENABLED = "enabled";

        public static final String PERIOD_DAY = "period_day";
        public static final String PERIOD_DURATION = "period_duration";
        public static final String TIME_BEGIN = "time_begin";
        public static final String TIME_END = "time_end";
        public static final String RING_TONE_NAME = "ring_tone_name";
        public static final String RING_TONE_PATH = "ring_tone_path";
        public static final String RING_RESOURCE_ID = "ring_resource_id";
        public static final String RING_RESOURCE_TYPE = "ring_resource_type";

        public static final String RING_TONE_TYPE = "ring_tone_type";
        public static final String ALARM_TYPE = "alarm_type";
        public static final String TEMPLATE_TYPE = "template_type";
        public static final String IS_DELETE = "is_delete";

        public static final String SERVER_ID = "server_id";
        public static final String SERVER_VERSION = "server_version";
        public static final String NEXT_ALARM_TIME = "next_alarm_time";
        public static final String RING_OWNER_NAME = "ring_owner_name";
        public static final String RING_OWNER_ID = "ring_owner_id";
        public static final String RING_OWNER_HEADER = "ring_owner_header";
        public static final String RING_TONE_ID = "ring_tone_id";
        public static final String IS_CANCEL = "is_cancel";

        /**
         * Selection clause that matches rows whose enabled column is 1.
         */
        public static final String WHERE_ENABLED = ENABLED + "=1";

        public static final String DEFAULT_SORT_ORDER = NEXT_ALARM_TIME + " ASC";

        /**
         * Its order fixes the index constants below, so adding or moving a column means
         * renumbering them; PERIOD_DURATION sits at position 22, after NEXT_ALARM_TIME, not next
         * to PERIOD_DAY.
         */
        static final String[] ALARM_QUERY_COLUMNS = {
                _ID, USER_ID, TITLE, VIBRATE, ENABLED, ALARM_TIME, DELAY_TIME, MAX_DELAY_COUNT, PERIOD_DAY, TIME_BEGIN, TIME_END,
                RING_TONE_NAME, RING_TONE_PATH, RING_RESOURCE_TYPE, RING_RESOURCE_ID, RING_TONE_TYPE, ALARM_TYPE, TEMPLATE_TYPE,
                IS_DELETE, SERVER_ID, SERVER_VERSION, NEXT_ALARM_TIME, PERIOD_DURATION, RING_OWNER_NAME, RING_OWNER_ID, RING_OWNER_HEADER,
                RING_TONE_ID, IS_CANCEL
        };

        /**
         * These save calls to cursor.getColumnIndexOrThrow()
         * THEY MUST BE KEPT IN SYNC WITH ABOVE QUERY COLUMNS
         */
        public static final int ALARM_ID_INDEX = 0;
        public static final int ALARM_USER_ID_INDEX = 1;
        public static final int ALARM_TITLE_INDEX = 2;
        public static final int ALARM_VIBRATE_INDEX = 3;
        public static final int ALARM_ENABLED_INDEX = 4;
        public static final int ALARM_ALARM_TIME_INDEX = 5;
        public static final int ALARM_DELAY_TIME_INDEX = 6;
        public static final int ALARM_MAX_DELAY_COUNT_INDEX = 7;
        public static final int ALARM_PERIOD_DAY_INDEX = 8;
        public static final int ALARM_TIME_BEGIN_INDEX = 9;
        public static final int ALARM_TIME_END_INDEX = 10;
        public static final int ALARM_RING_TONE_NAME_INDEX = 11;
        public static final int ALARM_RING_TONE_PATH_INDEX = 12;
        public static final int ALARM_RING_RESOURCE_TYPE_INDEX = 13;
        public static final int ALARM_RING_RESOURCE_ID_INDEX = 14;
        public static final int ALARM_RING_TONE_TYPE_INDEX = 15;
        public static final int ALARM_ALARM_TYPE_INDEX = 16;
        public static final int ALARM_TEMPLATE_TYPE_INDEX = 17;
        public static final int ALARM_IS_DELETE_INDEX = 18;
        public static final int ALARM_SERVER_ID_INDEX = 19;
        public static final int ALARM_SERVER_VERSION_INDEX = 20;
        public static final int ALARM_NEXT_ALARM_TIME_INDEX = 21;
        public static final int ALARM_PERIOD_DURATION_INDEX = 22;
        public static final int ALARM_RING_OWNER_NAME_INDEX = 23;
        public static final int ALARM_RING_OWNER_ID_INDEX = 24;
        public static final int ALARM_RING_OWNER_HEADER_INDEX = 25;
        public static final int ALARM_RING_TONE_ID_INDEX = 26;
        public static final int ALARM_IS_CANCEL_INDEX = 27;
    }

    /**
     * Merges the IDs of ringList into ringToneId through a HashSet, which drops duplicates, then
     * refills the same list from the set, so the former order is lost. The loop adds while the
     * list holds ten or fewer, so at most eleven IDs stay: with 15 distinct IDs it stops after the
     * eleventh.
     */
    public void setRingToneId(List<Ring> ringList) {
        Set<String> ringIdSet = new HashSet<String>();
        for (String ringId : ringToneId) {
            ringIdSet.add(ringId);
        }
        for (Ring ring : ringList) {
            ringIdSet.add(ring.mRingId);
        }
        ringToneId.clear();
        Iterator<String> iterator = ringIdSet.iterator();
        while (iterator.hasNext() && ringToneId.size() <= 10) {
            String ringId = iterator.next();
            ringToneId.add(ringId);
        }
    }

    /**
     * Chooses the Ring to play: an empty ID list always gives AlarmRingData's default ring; a
     * non-zero ringToneType uses the extra ring of a package in state INSTALL_WAIT, else the
     * default; type 0 builds a Ring from the fields stored on this alarm.
     */
    public Ring getRing(Context context) {
        PackageInfos packageInfo = null;
        if (ringToneType != 0 && ringToneId.size() > 0) {
            // start at a random ring and take the first one that is ready
            int pos = RandomUtil.randomInt(ringToneId.size());
            // Tries each ID once and wraps around: with 3 IDs and a random start of 2 it checks
            // positions 2, 0 and 1, and stops at the first package in state INSTALL_WAIT.
            for (int i = 0; i < ringToneId.size(); i++) {
                String ringId = ringToneId.get(pos);
                PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), ringId);
                if (info != null && info.getState() != null
                        && info.getState() == PackageState.INSTALL_WAIT) {
                    packageInfo = info;
                    break;
                } else {
                    pos++;
                    if (pos >= ringToneId.size()) {
                        pos = 0;
                    }
                }
            }
        }
        Ring ring;
        // The empty-list check comes before the type check, so an alarm with no IDs gets the
        // default ring whatever its ringToneType.
        if (ringToneId.isEmpty()) {
            ring = AlarmRingData.getDefaultRing();
        } else if (ringToneType != 0) {
            ring = null;
            if (packageInfo != null) {
                ring = packageInfo.getExtraRing();
            }
            // No matching package, or a package with no extra ring, falls back to the default
            // ring.
            if (ring == null) {
                ring = AlarmRingData.getDefaultRing();
            }
        } else {
            // Type 0 rebuilds the ring and its owner from the columns stored with the alarm and
            // uses only the first ID in the list.
            ring = new Ring();
            ring.mRingId = ringToneId.get(0);
            ring.mResourceName = ringResourceId;
            if (ringResourceType == 1) {
                ring.mResourceType = "V";
            } else {
                ring.mResourceType = "S";
            }
            ring.mTitle = ringToneName;
            ring.mUserId = ringOwnerId;
            ring.mUser = new User();
            ring.mUser.mId = ring.mUserId;
            ring.mUser.mNickName = ringOwnerName;
            ring.mUser.mHeadImageName = ringOwnerHeader;
        }
        return ring;
    }
}
