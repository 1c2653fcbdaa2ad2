/*
 * Parses text into a long, returning a default (0 unless given) instead of throwing.
 */
package com.lannovo.alarm.util;

public final class NumberUtil {

    private NumberUtil() {}

    public static long toLong(String s) {
        return toLong(s, 0L);
    }

    /**
     * The default is returned for null or text that is not a number.
     */
    public static long toLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            // Whitespace around the number is trimmed, so " 42 " gives 42. "4.2" or a value beyond
            // long's range gives the default.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
