package com.lannovo.alarm.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lannovo.alarm.database.SqlSelection;

/**
 * Tables "downloads" (see Downloads) and "packages" (see PackageInfos).
 */
public class DownloadProvider extends ContentProvider {
    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final int PACKAGES = 3;
    private static final int PACKAGE_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(Downloads.AUTHORITY, "downloads", DOWNLOADS);
        sUriMatcher.addURI(Downloads.AUTHORITY, "downloads/#", DOWNLOAD_ID);
        sUriMatcher.addURI(Downloads.AUTHORITY, "packages", PACKAGES);
        sUriMatcher.addURI(Downloads.AUTHORITY, "packages/#", PACKAGE_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE downloads(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.COLUMN_URI + " TEXT, " + Downloads.COLUMN_DATA + " TEXT, " + Downloads.COLUMN_TARGET + " TEXT, "
                    + Downloads.COLUMN_STATUS + " INTEGER, " + Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE packages(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PackageInfos.COLUMN_PACKAGE_NAME + " TEXT UNIQUE, " + PackageInfos.COLUMN_STATE + " TEXT, "
                    + PackageInfos.COLUMN_DOWNLOAD_ID + " INTEGER, " + PackageInfos.COLUMN_DOWNLOAD_TYPE + " INTEGER, "
                    + PackageInfos.COLUMN_NAME + " TEXT, " + PackageInfos.COLUMN_ICON_URL + " TEXT, "
                    + PackageInfos.COLUMN_DOWNLOAD_TIME + " INTEGER, " + PackageInfos.COLUMN_RING + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * No MIME type, so the completion broadcast carrying a row uri matches a filter on the scheme.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(int match) {
        switch (match) {
        case DOWNLOADS:
        case DOWNLOAD_ID:
            return "downloads";
        case PACKAGES:
        case PACKAGE_ID:
            return "packages";
        default:
            return null;
        }
    }

    private static SqlSelection selection(Uri uri, int match, String where, String[] whereArgs) {
        SqlSelection selection = new SqlSelection();
        selection.appendAndClause(where, whereArgs);
        if (match == DOWNLOAD_ID || match == PACKAGE_ID) {
            selection.appendAndClause(BaseColumns._ID + "=?", new Long[] { ContentUris.parseId(uri) });
        }
        return selection;
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        int match = match(uri);
        SqlSelection selection = selection(uri, match, where, whereArgs);
        Cursor c = mOpenHelper.getReadableDatabase().query(table(match), projection, selection.getSelection(),
                selection.getParameters(), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        long id = mOpenHelper.getWritableDatabase().insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(match == DOWNLOADS ? Downloads.CONTENT_URI : PackageInfos.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int match = match(uri);
        SqlSelection selection = selection(uri, match, where, whereArgs);
        int count = mOpenHelper.getWritableDatabase().update(table(match), values, selection.getSelection(),
                selection.getParameters());
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int match = match(uri);
        SqlSelection selection = selection(uri, match, where, whereArgs);
        int count = mOpenHelper.getWritableDatabase().delete(table(match), selection.getSelection(),
                selection.getParameters());
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
