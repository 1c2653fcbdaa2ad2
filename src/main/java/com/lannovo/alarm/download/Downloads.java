package com.lannovo.alarm.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Download rows of DownloadProvider: one per file, with its url, saved path, status and progress.
 */
public final class Downloads implements BaseColumns {
    public static final String AUTHORITY = "com.lannovo.alarm.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    public static final String COLUMN_URI = "uri";
    /** The downloaded file, set once the download succeeded. */
    public static final String COLUMN_DATA = "_data";
    /** Where the file is written. */
    public static final String COLUMN_TARGET = "target";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_SUCCESS = 200;
    /** Any failure without an http error status of its own. */
    public static final int STATUS_UNKNOWN_ERROR = 491;

    private Downloads() {}

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
