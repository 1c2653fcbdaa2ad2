/*
 * Exposes one SQLite table of cache records through the ContentProvider interface, where each
 * record links a URL to a file on disk along with expiry, auth level and timestamps. Every entry
 * point first passes the URI through a matcher that is built on first use. The matcher accepts the
 * table path alone, or the table path followed by a numeric row id, which becomes an extra _id
 * condition ANDed onto the caller's selection. The provider also keeps files on disk in step with
 * the rows: update removes a file that is replaced, delete removes each matched row's file, and
 * query stamps the access time of the rows it matches.
 */
package com.lannovo.alarm.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lannovo.alarm.database.SqlSelection;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;

public class CacheProvider extends ContentProvider {

    /** The database that lies underneath this content provider */
    private SQLiteOpenHelper mOpenHelper = null;

    /**
     * Built lazily by uriMatch rather than in onCreate, because it needs a non-empty
     * CacheConfig.getAuthority() when it is first used.
     */
    private UriMatcher mUriMatcher;

    private static final String DB_NAME = "caches.db";
    /**
     * Raising this value triggers onUpgrade, which drops the table and recreates it, so every
     * cached row is lost.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "caches";

    /**
     * Match codes returned by uriMatch; callers treat -1, which is UriMatcher.NO_MATCH, as an
     * unknown URI.
     */
    private static final int CACHES = 1;
    private static final int CACHE_ID = 2;

    /**
     * Directory and item MIME types that getType returns for the two match codes.
     */
    private static final String CACHE_LIST_TYPE = "vnd.android.cursor.dir/cache";
    private static final String CACHE_TYPE = "vnd.android.cursor.item/cache";

    /**
     * The database helper class to create and/or manage the caches database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MyLog.logD(CacheConstants.TAG, "populating new database");
            // Creation reuses the upgrade path from version 0, so the schema is defined only in
            // createCachesTable.
            onUpgrade(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            MyLog.logW(CacheConstants.TAG,
                "Upgrading database from version " + oldV + " to " + newV + ", which will destroy all old data");
            // There is no migration: any version change, whatever oldV and newV are, rebuilds the
            // table empty.
            createCachesTable(db);
        }

        private void createCachesTable(SQLiteDatabase db) {
            try {
                // Dropping first lets the same statements run both on a fresh database and on an
                // upgrade.
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
                // Every column except _id is NOT NULL and only auth_level has a default, so insert
                // and update must supply the other values themselves. Time columns receive
                // System.currentTimeMillis() values.
                db.execSQL("CREATE TABLE " + DB_TABLE + "(" + BaseColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Caches.COLUMN_URL
                    + " VARCHAR(500) NOT NULL, " + Caches.COLUMN_FILE_PATH
                    + " VARCHAR(500) NOT NULL, " + Caches.COLUMN_POST_IDENTITY
                    + " VARCHAR(32) NOT NULL, " + Caches.COLUMN_EXPIRES
                    + " LONG NOT NULL, " + Caches.COLUMN_UPDATE_TIME
                    + " LONG NOT NULL, " + Caches.COLUMN_ACCESS_TIME
                    + " LONG NOT NULL, " + Caches.COLUMN_AUTHLEVEL
                    + " INTEGER NOT NULL DEFAULT 0" + ")");
            } catch (SQLException ex) {
                MyLog.logE(CacheConstants.TAG, "couldn't create table in caches database");
                // Rethrown after logging so the failure reaches whoever opened the database and is
                // not hidden.
                throw ex;
            }
        }
    }

    @Override
    public boolean onCreate() {
        /*
         * Creates a new helper object. Note that the database itself isn't opened until something tries to access it, and
         * it's only created if it doesn't already exist.
         */
        mOpenHelper = new DatabaseHelper(getContext());
        // Returning true reports a successful start; opening the database is deferred until first
        // access.
        return true;
    }

    /**
     * This method is called when a client calls {@link ContentResolver#getType(Uri)}. Queries the data type (MIME type)
     * for the content URI.
     * 
     * @param uri
     *            The content URI to query.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;

        // An unmatched URI throws here rather than returning null.
        switch (uriMatch(uri)) {

        case CACHES:
            type = CACHE_LIST_TYPE;
        break;
        case CACHE_ID:
            type = CACHE_TYPE;
        break;
        default:
            MyLog.logD(CacheConstants.TAG, "calling getType on an unknown URI: " + uri);
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the helper's open database if this provider is garbage-collected while the
        // helper still exists.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }

    private SqlSelection getWhereClause(Uri uri, String where, String[] whereArgs, int uriType) {
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendAndClause(where, whereArgs);

        if (uriType == CACHE_ID) {
            sqlSelection.appendAndClause(BaseColumns._ID + " = ?",
                    new String[] { uri.getPathSegments().get(1) });
        }

        return sqlSelection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sor) {

        int uriType = uriMatch(uri);
        if (uriType == -1) {
            MyLog.logD(CacheConstants.TAG, "querying unknown URI: " + uri);
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriType);

        // Opened writable because a non-empty result also triggers an access-time update below.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = db.query(DB_TABLE, projection, sqlSelection.getSelection(),
            sqlSelection.getParameters(), null, null, sor);

        if (c != null) {
            /*
             * Register the contexts ContentResolver to be notified if the cursor result set changes.
             */
            c.setNotificationUri(getContext().getContentResolver(), uri);
            // Update cache access time.
            if (c.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put(Caches.COLUMN_ACCESS_TIME, System.currentTimeMillis());
                // Reuses the query's own selection, so it touches exactly the matched rows. No
                // change notification is sent for this stamp.
                db.update(DB_TABLE, values, sqlSelection.getSelection(), sqlSelection.getParameters());
            }
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatch(uri);
        if (uriType == -1) {
            MyLog.logD(CacheConstants.TAG, "updating unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Cannot update URI: " + uri);
        }

        SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriType);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Only the listed columns are copied from values; any other keys the caller passes are
        // ignored.
        ContentValues updateValues = new ContentValues();
        String data = values.getAsString(Caches.COLUMN_URL);
        if (data != null) {
            updateValues.put(Caches.COLUMN_URL, data);
        }
        data = values.getAsString(Caches.COLUMN_FILE_PATH);
        // The file-related columns change only when the new path names an existing file. If the
        // path is missing or absent, file_path, update_time, post_identity, expires and auth_level
        // keep their stored values.
        if (data != null && new File(data).exists()) {
            updateValues.put(Caches.COLUMN_FILE_PATH, data);
            updateValues.put(Caches.COLUMN_UPDATE_TIME, System.currentTimeMillis());
            updateValues.put(Caches.COLUMN_POST_IDENTITY,
                StringUtil.makeSafe(values.getAsString(Caches.COLUMN_POST_IDENTITY)));
            // Omitting expires or auth_level resets them to 0 instead of keeping the old values.
            Long expire = values.getAsLong(Caches.COLUMN_EXPIRES);
            if (expire != null) {
                updateValues.put(Caches.COLUMN_EXPIRES, expire);
            } else {
                updateValues.put(Caches.COLUMN_EXPIRES, 0);
            }
            Integer level = values.getAsInteger(Caches.COLUMN_AUTHLEVEL);
            if (level != null) {
                updateValues.put(Caches.COLUMN_AUTHLEVEL, level);
            } else {
                updateValues.put(Caches.COLUMN_AUTHLEVEL, 0);
            }

            // Reads the matched rows before the update, so the path about to be replaced is still
            // available.
            Cursor c = db.query(DB_TABLE, null, sqlSelection.getSelection(),
                sqlSelection.getParameters(), null, null, null);
            if (c != null) {
                String oldFile = null;
                try {
                    int count = c.getCount();
                    if (count > 0) {
                        // A row-id URI matches at most one row; for a wider selection, only the
                        // last row's path is read.
                        c.moveToPosition(count - 1);
                        oldFile = c.getString(c.getColumnIndex(Caches.COLUMN_FILE_PATH));
                    }
                } catch (Exception e) {
                    MyLog.logW(CacheConstants.TAG, e.getMessage(), e);
                } finally {
                    c.close();
                }

                if (oldFile != null) {
                    // The old file is kept when the new path equals it, so pointing a row at the
                    // same path does not delete the freshly written file.
                    if (!data.equals(oldFile)) {
                        try {
                            new File(oldFile).delete();
                        } catch (Exception e) {
                            MyLog.logW(CacheConstants.TAG,
                                "Meet some error when delete expired file.", e);
                        }
                    }
                }
            }
        }
        // Always set, so updateValues is never empty; SQLiteDatabase.update rejects empty values.
        updateValues.put(Caches.COLUMN_ACCESS_TIME, System.currentTimeMillis());

        int updateCount = db.update(DB_TABLE, updateValues, sqlSelection.getSelection(),
            sqlSelection.getParameters());

        // Observers are notified only when at least one row actually changed.
        if (updateCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updateCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Inserts are accepted only on the table URI; a row-id URI is rejected.
        if (uriMatch(uri) != CACHES) {
            MyLog.logW(CacheConstants.TAG, "calling insert on an unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        ContentValues values = new ContentValues();

        // Copied as given; a null URL violates NOT NULL, and the insert then fails.
        values.put(Caches.COLUMN_URL, initialValues.getAsString(Caches.COLUMN_URL));
        String data = initialValues.getAsString(Caches.COLUMN_FILE_PATH);

        // A null path makes new File throw, which is caught here. In that case, or when the file
        // does not exist, file_path is left out, the NOT NULL column makes db.insert return -1,
        // and the SQLException below is thrown.
        try {
            if (new File(data).exists()) {
                values.put(Caches.COLUMN_FILE_PATH, data);
            }
        } catch (Exception e) {
            MyLog.logW(CacheConstants.TAG, "Cached File path is null.", e);
        }
        values.put(Caches.COLUMN_POST_IDENTITY,
            StringUtil.makeSafe(initialValues.getAsString(Caches.COLUMN_POST_IDENTITY)));
        Long expire = initialValues.getAsLong(Caches.COLUMN_EXPIRES);
        if (expire == null) {
            values.put(Caches.COLUMN_EXPIRES, 0);
        } else {
            values.put(Caches.COLUMN_EXPIRES, expire);
        }
        // A single timestamp is used for both columns, so a new row starts with equal update and
        // access times.
        Long time = System.currentTimeMillis();
        values.put(Caches.COLUMN_UPDATE_TIME, time);
        values.put(Caches.COLUMN_ACCESS_TIME, time);
        Integer level = initialValues.getAsInteger(Caches.COLUMN_AUTHLEVEL);
        if (level == null) {
            values.put(Caches.COLUMN_AUTHLEVEL, 0);
        } else {
            values.put(Caches.COLUMN_AUTHLEVEL, level);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(DB_TABLE, null, values);

        if (rowId > 0) {
            // Creates a URI with the cache ID pattern and the new row ID appended to it.
            Uri insUri = ContentUris.withAppendedId(CacheConfig.getContentUri(), rowId);

            getContext().getContentResolver().notifyChange(insUri, null);
            return insUri;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatch(uri);
        if (uriType == -1) {
            MyLog.logD(CacheConstants.TAG, "deleting unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Cannot delete URI: " + uri);
        }

        SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriType);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // The matched rows are read before deleting, because their file paths are gone once the
        // rows are removed.
        Cursor c = db.query(DB_TABLE, null, sqlSelection.getSelection(),
                sqlSelection.getParameters(), null, null, null, null);
        if (c != null) {
            int index = c.getColumnIndex(Caches.COLUMN_FILE_PATH);
            // Each matched row's file is removed; a failed file delete is only logged, and the row
            // is still deleted.
            while (c.moveToNext()) {
                String oldFile = c.getString(index);
                if (oldFile != null) {
                    try {
                        new File(oldFile).delete();
                    } catch (Exception e) {
                        MyLog.logW(CacheConstants.TAG, "Meet some error when delete expired file.", e);
                    }
                }
            }
            c.close();
        }

        int count = db.delete(DB_TABLE, sqlSelection.getSelection(), sqlSelection.getParameters());

        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Double-checked initialisation so that concurrent first calls build only one matcher.
     */
    private int uriMatch(Uri uri) {
        if (null == mUriMatcher) {
            synchronized (this) {
                if (null == mUriMatcher) {
                    // Matching cannot work without an authority, so an empty one fails every
                    // provider call.
                    if (StringUtil.isEmpty(CacheConfig.getAuthority())) {
                        throw new IllegalArgumentException("The CacheConfig.AUTHORITY is empty.");
                    }

                    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                    mUriMatcher.addURI(CacheConfig.getAuthority(), DB_TABLE, CACHES);
                    // "#" matches only a numeric segment: caches/7 gives CACHE_ID, while
                    // caches/abc gives no match.
                    mUriMatcher.addURI(CacheConfig.getAuthority(), DB_TABLE + "/#", CACHE_ID);
                }
            }
        }

        return mUriMatcher.match(uri);
    }
}
