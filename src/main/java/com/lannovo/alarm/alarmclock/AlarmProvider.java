/*
 * Serves the alarm table through a ContentProvider backed by the SQLite file alarms.db. A URI with
 * one path segment addresses the whole table, and a second segment names the row with that _id.
 * where and whereArgs turn that id into an extra _id=? condition for query, update and delete.
 * Every change notifies observers, and query cursors listen for those notifications, so open lists
 * can refresh on their own.
 */
package com.lannovo.alarm.alarmclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The local alarms at content://com.lannovo.alarm/alarm (and /alarm/{id}), one SQLite row each.
 */
public class AlarmProvider extends ContentProvider {
    private static final String TABLE = "alarms";

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names come from Alarm.Columns. Because _id is AUTOINCREMENT, ids of deleted
            // rows are not handed out again. Booleans are stored as INTEGER 0 or 1 and times as
            // INTEGER milliseconds.
            db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Alarm.Columns.USER_ID + " TEXT, " + Alarm.Columns.TITLE + " TEXT, "
                    + Alarm.Columns.VIBRATE + " INTEGER, " + Alarm.Columns.ENABLED + " INTEGER, "
                    + Alarm.Columns.ALARM_TIME + " INTEGER, " + Alarm.Columns.DELAY_TIME + " INTEGER, "
                    + Alarm.Columns.MAX_DELAY_COUNT + " INTEGER, " + Alarm.Columns.PERIOD_DAY + " TEXT, "
                    + Alarm.Columns.TIME_BEGIN + " INTEGER, " + Alarm.Columns.TIME_END + " INTEGER, "
                    + Alarm.Columns.RING_TONE_NAME + " TEXT, " + Alarm.Columns.RING_TONE_PATH + " TEXT, "
                    + Alarm.Columns.RING_RESOURCE_TYPE + " INTEGER, " + Alarm.Columns.RING_RESOURCE_ID + " TEXT, "
                    + Alarm.Columns.RING_TONE_TYPE + " INTEGER, " + Alarm.Columns.ALARM_TYPE + " INTEGER, "
                    + Alarm.Columns.TEMPLATE_TYPE + " TEXT, " + Alarm.Columns.IS_DELETE + " INTEGER, "
                    + Alarm.Columns.SERVER_ID + " TEXT, " + Alarm.Columns.SERVER_VERSION + " INTEGER, "
                    + Alarm.Columns.NEXT_ALARM_TIME + " INTEGER, " + Alarm.Columns.PERIOD_DURATION + " TEXT, "
                    + Alarm.Columns.RING_OWNER_NAME + " TEXT, " + Alarm.Columns.RING_OWNER_ID + " TEXT, "
                    + Alarm.Columns.RING_OWNER_HEADER + " TEXT, " + Alarm.Columns.RING_TONE_ID + " TEXT, "
                    + Alarm.Columns.IS_CANCEL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A path with an id limits the call to that row; its id goes in as a parameter.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return BaseColumns._ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // The id goes first because its ? comes first in the clause built by where, and the
        // caller's arguments follow in order. For /alarm/5 and {"1"} the result is {"5", "1"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor hears notifyChange on this URI and the URIs below it, so a cursor on /alarm
        // learns of changes to any /alarm/{id}.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Directory type for the whole table, item type for a single row.
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/alarms" : "vnd.android.cursor.item/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts into the one table whatever path the URI has; the returned URI is built from the
        // new row id.
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri newUri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
