package com.lannovo.alarm.cache;

import android.provider.BaseColumns;

/**
 * <p>Caches represents caches table in database,
 * each record has fields 'URL', 'file_path', 'update_time', 'access_time'.</p>
 */
public class Caches implements BaseColumns {
    /**
     * Column names of the caches table; CacheProvider builds its schema from these, so renaming
     * one changes the table.
     */
    public static final String COLUMN_URL = "URL";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_POST_IDENTITY = "post_identity";
    public static final String COLUMN_EXPIRES = "expires";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    public static final String COLUMN_ACCESS_TIME = "access_time";
    public static final String COLUMN_AUTHLEVEL = "auth_level";
}
