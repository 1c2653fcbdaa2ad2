/*
 * Null-tolerant string helpers for comparing, testing emptiness, joining, splitting and hex
 * encoding. split and string2Set both go through string2List, which scans for a literal separator,
 * not a regular expression.
 */
package com.lannovo.alarm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    /**
     * Digit table indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtil() {}

    public static boolean equals(String s1, String s2) {
        // Two nulls count as equal, and null against any string is false.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyOrWhitespace(String s) {
        // trim() removes every character up to U+0020, so a string of spaces, tabs or newlines
        // counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * False when either argument is null.
     */
    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }

    public static String strip(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Each item is appended in its String.valueOf form, so a null item shows as "null". A null or
     * empty collection gives "".
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * A null item shows as "null", and a single item gets no separator.
     */
    public static String join(String[] items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * Splits on the literal separator; empty pieces are dropped. Null gives an empty array.
     */
    public static String[] split(String s, String separator) {
        // Example: " a ,, b" with "," gives ["a", "b"], since pieces are trimmed and empty ones
        // dropped.
        List<String> list = string2List(s, separator, true);
        return list.toArray(new String[list.size()]);
    }

    /**
     * @param skipEmpty trim every piece and drop the empty ones
     */
    public static Set<String> string2Set(String s, String separator, boolean skipEmpty) {
        // Duplicates collapse and order is lost once the pieces go into a HashSet.
        return new HashSet<String>(string2List(s, separator, skipEmpty));
    }

    /**
     * Returns a mutable list, empty for a null string.
     * @param skipEmpty trim every piece and drop the empty ones
     */
    public static List<String> string2List(String s, String separator, boolean skipEmpty) {
        List<String> list = new ArrayList<String>();
        if (s == null) {
            return list;
        }
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            // Trace of "a,b" with ",": end is 1, giving "a" and start 2. The next end is -1, so
            // the rest, "b", is taken and the loop stops. Without skipEmpty, "a," yields ["a", ""]
            // because the text after the last separator is always added.
            String piece = end < 0 ? s.substring(start) : s.substring(start, end);
            if (skipEmpty) {
                piece = piece.trim();
            }
            if (!skipEmpty || piece.length() > 0) {
                list.add(piece);
            }
            if (end < 0) {
                break;
            }
            // Skipping the whole separator lets multi-character separators work: "a::b" with "::"
            // restarts at index 3.
            start = end + separator.length();
        }
        return list;
    }

    /**
     * Lower-case hex of the bytes; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The signed byte shifts arithmetically, so the mask keeps the value in 0..15. For
            // byte -1, >> 4 gives -1, and & 0x0f gives 15, the digit 'f'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
