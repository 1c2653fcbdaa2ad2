/*
 * Returns a file name's extension from its last dot, ignoring dots in directory parts, so "a.b/c"
 * gives "".
 */
package com.lannovo.alarm.ccp.group.utils;

/**
 * File name helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * "a/b.JPG" gives ".JPG"; a name without an extension gives "".
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot > name.lastIndexOf('/') ? name.substring(dot) : "";
    }
}
