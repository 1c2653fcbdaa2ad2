/*
 * Static date helpers: formatting a Date or epoch milliseconds with a pattern in the default
 * locale, and comparing two calendars by day.
 */
package com.lannovo.alarm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    private DateUtil() {}

    public static String format(long time, String pattern) {
        return format(new Date(time), pattern);
    }

    public static String format(Date date, String pattern) {
        // A fresh formatter per call keeps this usable from any thread, as SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        // Each calendar's own fields are compared, so calendars in different time zones compare by
        // their local dates.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
