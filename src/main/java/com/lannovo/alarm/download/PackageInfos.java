/*
 * Wraps one row of the packages table of the download content provider. The static lookups, by
 * package name or by download uri, run a single query, copy the first matching row into a new
 * instance and close the cursor. The instance then changes its state in memory, writes it back
 * with commitChange, restarts its download through DownloadManager, or finds and deletes the
 * download row and file it points to. Only the state column is ever written back; every other
 * field is a snapshot taken at query time.
 */
package com.lannovo.alarm.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.lannovo.alarm.model.Ring;

import java.io.File;

/**
 * A package row of DownloadProvider: a named download (ring id or emoji pack name), its state and
 * its download row.
 */
public class PackageInfos {
    /**
     * A single row is addressed by appending its _id to this uri, as commitChange and
     * deletePackageInfo do.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + Downloads.AUTHORITY + "/packages");

    static final String COLUMN_PACKAGE_NAME = "package_name";
    static final String COLUMN_STATE = "state";
    static final String COLUMN_DOWNLOAD_ID = "download_id";
    static final String COLUMN_DOWNLOAD_TYPE = "download_type";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_ICON_URL = "icon_url";
    static final String COLUMN_DOWNLOAD_TIME = "download_time";
    static final String COLUMN_RING = "ring";

    /**
     * Order matters: query reads the cursor by position, so index 0 is _id, 2 is state and 6 is
     * ring. The name and icon columns are not fetched.
     */
    private static final String[] PROJECTION = { "_id", COLUMN_PACKAGE_NAME, COLUMN_STATE, COLUMN_DOWNLOAD_ID,
            COLUMN_DOWNLOAD_TYPE, COLUMN_DOWNLOAD_TIME, COLUMN_RING };

    private long mId;
    private String mPackageName;
    /**
     * Parsed from the stored enum name; it is UNKNOW when the column holds anything else.
     */
    private PackageState mState;
    private long mDownloadId;
    private int mDownloadType;
    /**
     * Start time in epoch milliseconds, compared against System.currentTimeMillis in
     * getDownloadtime.
     */
    private long mDownloadTime;
    /**
     * Raw JSON of a Ring, parsed on demand by getExtraRing.
     */
    private String mRing;

    private PackageInfos() {}

    /**
     * Null for a null name or when there is no such package.
     */
    public static PackageInfos getPackageInfo(ContentResolver resolver, String packageName) {
        if (packageName == null) {
            return null;
        }
        return query(resolver, COLUMN_PACKAGE_NAME + "=?", new String[] { packageName });
    }

    public static PackageInfos getPackageInfoByDownload(ContentResolver resolver, Uri downloadUri) {
        if (downloadUri == null) {
            return null;
        }
        // ContentUris.parseId reads the last path segment as a number, so a uri ending in /42
        // matches download_id 42. A non-numeric last segment makes parseId throw
        // NumberFormatException.
        return query(resolver, COLUMN_DOWNLOAD_ID + "=?", new String[] { String.valueOf(ContentUris.parseId(downloadUri)) });
    }

    private static PackageInfos query(ContentResolver resolver, String where, String[] args) {
        Cursor c = resolver.query(CONTENT_URI, PROJECTION, where, args, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row is used when several match; an empty cursor gives null.
            if (!c.moveToFirst()) {
                return null;
            }
            PackageInfos info = new PackageInfos();
            info.mId = c.getLong(0);
            info.mPackageName = c.getString(1);
            // valueOf throws for a null or unrecognized name, so every such row reads as UNKNOW
            // instead of failing the whole lookup.
            try {
                info.mState = PackageState.valueOf(c.getString(2));
            } catch (Exception e) {
                info.mState = PackageState.UNKNOW;
            }
            info.mDownloadId = c.getLong(3);
            info.mDownloadType = c.getInt(4);
            info.mDownloadTime = c.getLong(5);
            info.mRing = c.getString(6);
            return info;
        } finally {
            c.close();
        }
    }

    public PackageState getState() {
        return mState;
    }

    public void setState(PackageState state) {
        mState = state;
    }

    /**
     * A finished download is ready to use; other states have no next state (null).
     */
    public PackageState toNextState() {
        // Only INSTALL_DOWNLOADING advances; the change stays in memory until commitChange is
        // called.
        if (mState == PackageState.INSTALL_DOWNLOADING) {
            mState = PackageState.INSTALL_WAIT;
            return mState;
        }
        return null;
    }

    public void toFailedState() {
        mState = PackageState.INSTALL_DOWNLOAD_FAILED;
    }

    public void commitChange(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        // Stores the enum name, the same text that query parses back with valueOf.
        values.put(COLUMN_STATE, mState.name());
        resolver.update(ContentUris.withAppendedId(CONTENT_URI, mId), values, null, null);
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Time since the download was started, in ms.
     */
    public long getDownloadtime() {
        // Example: started at 1000 and now 61000 gives 60000 ms.
        return System.currentTimeMillis() - mDownloadTime;
    }

    public int getDownloadType() {
        return mDownloadType;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public Uri getDownloadUri() {
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadId);
    }

    public void resumeDownload(Context context) {
        restartDownload(context, mDownloadId);
    }

    public void restartDownload(Context context, long downloadId) {
        // The new state is written to the provider before DownloadManager.start runs, so the row
        // already shows INSTALL_DOWNLOADING when the download starts.
        mState = PackageState.INSTALL_DOWNLOADING;
        commitChange(context.getContentResolver());
        DownloadManager.getInstance(context).start(downloadId);
    }

    /**
     * The downloaded file, or null while the download has not succeeded.
     */
    public File getDownloadedFile(ContentResolver resolver) {
        Cursor c = resolver.query(getDownloadUri(), new String[] { Downloads.COLUMN_DATA }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // A row whose data column is null also yields null, as does a missing row.
            return c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * @param withDownload also delete the download row and its file
     */
    public void deletePackageInfo(ContentResolver resolver, boolean withDownload) {
        // The file is removed first, while the download row that names it still exists. Then the
        // download row is deleted, and finally this package row.
        if (withDownload) {
            Cursor c = resolver.query(getDownloadUri(), new String[] { Downloads.COLUMN_TARGET }, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    // The result of File.delete is not checked, so a missing file does not stop
                    // the row deletions.
                    new File(c.getString(0)).delete();
                }
                c.close();
            }
            resolver.delete(getDownloadUri(), null, null);
        }
        resolver.delete(ContentUris.withAppendedId(CONTENT_URI, mId), null, null);
    }

    public void deleteDownload(Context context) {
        deletePackageInfo(context.getContentResolver(), true);
    }

    /**
     * The ring the download was started for, or null.
     */
    public Ring getExtraRing() {
        // A new Gson parses the stored JSON on each call, so every call returns a fresh Ring.
        return mRing == null ? null : new Gson().fromJson(mRing, Ring.class);
    }
}
