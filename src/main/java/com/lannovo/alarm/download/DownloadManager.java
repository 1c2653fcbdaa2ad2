package com.lannovo.alarm.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads files for packages (rings, emoji packs) on worker threads. Progress is written to the
 * download row; at the end the broadcast cxwx.intent.action.DOWNLOAD_COMPLETED carries the row uri.
 */
public final class DownloadManager {
    public static final String ACTION_DOWNLOAD_COMPLETED = "cxwx.intent.action.DOWNLOAD_COMPLETED";
    private static final String TAG = "download";
    /** Progress is written at most once per this many bytes. */
    private static final int PROGRESS_STEP = 64 * 1024;

    private static DownloadManager sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DownloadThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    /**
     * Starts a new download for the package, replacing an earlier one of the same package name.
     * @return the download id, below 0 when it cannot be started
     */
    public long downloadFile(int type, String url, String name, String packageName, String iconUrl, Ring ring) {
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(packageName)) {
            return -1;
        }
        ContentResolver resolver = mContext.getContentResolver();
        try {
            PackageInfos old = PackageInfos.getPackageInfo(resolver, packageName);
            if (old != null) {
                old.deletePackageInfo(resolver, true);
            }
            File dir = DeviceUtil.isExternalMediaMounted() ? new File(Constants.Path.CACHE, "download")
                    : new File(mContext.getFilesDir(), "download");
            dir.mkdirs();
            String fileName = Uri.parse(url).getLastPathSegment();
            File file = new File(dir, packageName + "_" + (fileName == null ? "file" : fileName));

            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_URI, url);
            values.put(Downloads.COLUMN_TARGET, file.getAbsolutePath());
            values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
            Uri downloadUri = resolver.insert(Downloads.CONTENT_URI, values);
            long id = ContentUris.parseId(downloadUri);

            values = new ContentValues();
            values.put(PackageInfos.COLUMN_PACKAGE_NAME, packageName);
            values.put(PackageInfos.COLUMN_STATE, PackageState.INSTALL_DOWNLOADING.name());
            values.put(PackageInfos.COLUMN_DOWNLOAD_ID, id);
            values.put(PackageInfos.COLUMN_DOWNLOAD_TYPE, type);
            values.put(PackageInfos.COLUMN_NAME, name);
            values.put(PackageInfos.COLUMN_ICON_URL, iconUrl);
            values.put(PackageInfos.COLUMN_DOWNLOAD_TIME, System.currentTimeMillis());
            values.put(PackageInfos.COLUMN_RING, ring == null ? null : new Gson().toJson(ring));
            resolver.insert(PackageInfos.CONTENT_URI, values);

            start(id);
            return id;
        } catch (Exception e) {
            MyLog.logW(TAG, "cannot start download of " + url, e);
            return -1;
        }
    }

    /**
     * Runs the download of an existing row again from the start.
     */
    void start(final long id) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
                int status = transfer(uri);
                ContentValues values = new ContentValues();
                values.put(Downloads.COLUMN_STATUS, status);
                mContext.getContentResolver().update(uri, values, null, null);
                // Sent to each of the app's receivers of the action by name, so the row uri
                // needs no data filter.
                Intent query = new Intent(ACTION_DOWNLOAD_COMPLETED).setPackage(mContext.getPackageName());
                for (ResolveInfo receiver : mContext.getPackageManager().queryBroadcastReceivers(query, 0)) {
                    Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED, uri);
                    intent.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
                    mContext.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * @return the final status of the row
     */
    private int transfer(Uri uri) {
        ContentResolver resolver = mContext.getContentResolver();
        String url = null;
        String path = null;
        Cursor c = resolver.query(uri, new String[] { Downloads.COLUMN_URI, Downloads.COLUMN_TARGET }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                url = c.getString(0);
                path = c.getString(1);
            }
            c.close();
        }
        if (url == null || path == null) {
            return Downloads.STATUS_UNKNOWN_ERROR;
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
        values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
        values.putNull(Downloads.COLUMN_DATA);
        resolver.update(uri, values, null, null);

        File file = new File(path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (!Downloads.isStatusSuccess(code)) {
                file.delete();
                return code >= 400 ? code : Downloads.STATUS_UNKNOWN_ERROR;
            }
            long total = conn.getContentLength();
            values = new ContentValues();
            values.put(Downloads.COLUMN_TOTAL_BYTES, total);
            resolver.update(uri, values, null, null);

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long current = 0;
            long reported = 0;
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (current - reported >= PROGRESS_STEP) {
                        reported = current;
                        values = new ContentValues();
                        values.put(Downloads.COLUMN_CURRENT_BYTES, current);
                        resolver.update(uri, values, null, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            values = new ContentValues();
            values.put(Downloads.COLUMN_CURRENT_BYTES, current);
            values.put(Downloads.COLUMN_TOTAL_BYTES, current);
            values.put(Downloads.COLUMN_DATA, path);
            resolver.update(uri, values, null, null);
            return Downloads.STATUS_SUCCESS;
        } catch (Exception e) {
            MyLog.logW(TAG, "download failed: " + url, e);
            file.delete();
            return Downloads.STATUS_UNKNOWN_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
