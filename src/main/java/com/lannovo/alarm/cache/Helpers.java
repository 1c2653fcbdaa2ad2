/*
 * Downloads pass through these helpers. decodeUrl builds the URL, checkResponse validates JSON
 * replies, generateSaveFile makes the target file, and addCache records it in the provider at
 * CacheConfig.getContentUri so getCacheFile can answer later identical requests. Rows are keyed by
 * the original uri plus an MD5 of the params and carry an absolute expiry in ms. The remove
 * methods delete rows and their files together, and every table method does nothing when no
 * content uri is set.
 */
package com.lannovo.alarm.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannovo.alarm.cache.exception.CacheError;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.util.MD5;
import com.lannovo.alarm.util.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.File;
import java.io.IOException;

/**
 * Cache table and file helpers of CacheManager.
 */
public final class Helpers {

    private Helpers() {}

    /** A file for a download could not be made. */
    public static class GenerateSaveFileError extends Exception {
        private static final long serialVersionUID = 1L;

        public GenerateSaveFileError(String message) {
            super(message);
        }
    }

    private static String postIdentity(RequestInfo info) {
        // Two requests with equal mParams in the same order share one identity, so rows for the
        // same uri are told apart by their parameters.
        return MD5.md5Hex(StringUtil.join(info.mParams, "&").getBytes());
    }

    /** The cached file of a request, or null when none is stored, it expired or its file is gone. */
    public static File getCacheFile(Context context, CacheManager manager, RequestInfo info) {
        if (!info.mUseCache || CacheConfig.getContentUri() == null) {
            return null;
        }
        // Only rows expiring strictly after now match: a row expiring 1 ms from now still matches,
        // one expiring exactly now does not. Newest rows come first by _ID.
        Cursor cursor = context.getContentResolver().query(CacheConfig.getContentUri(),
                new String[] {Caches.COLUMN_FILE_PATH},
                Caches.COLUMN_URL + "=? AND " + Caches.COLUMN_POST_IDENTITY + "=? AND "
                        + Caches.COLUMN_EXPIRES + ">?",
                new String[] {info.mOriginUri, postIdentity(info), String.valueOf(System.currentTimeMillis())},
                Caches._ID + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            // A row whose file was deleted is skipped, not removed, and the next older row is
            // tried.
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                if (file.exists()) {
                    return file;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** Adds the auth parameters and returns the URL to send: GET carries them in the query. */
    public static String decodeUrl(Context context, CacheManager manager, RequestInfo info) {
        // The translator rewrites mUri and mRequestParams in place before they are read below.
        if (manager.getUrlTranslator() != null) {
            manager.getUrlTranslator().decodeUrl(context, info);
        }
        // Only GET puts parameters in the URL; POST, or an empty list, returns mUri unchanged.
        if (info.mResMethod != ResMethod.get || info.mRequestParams == null
                || info.mRequestParams.isEmpty()) {
            return info.mUri;
        }
        String query = URLEncodedUtils.format(info.mRequestParams, "UTF-8");
        // For example, a uri already holding "?x=1" with the pair b=2 gets "&b=2" appended, while
        // one with no "?" gets "?b=2".
        return info.mUri + (info.mUri.contains("?") ? "&" : "?") + query;
    }

    /** Throws when the reply is not JSON or its "err" is not ok. */
    public static void checkResponse(String json) throws CacheException {
        JsonObject object;
        try {
            // Gson's parse errors are RuntimeExceptions, so empty, malformed or non-object text
            // all end as a null object.
            JsonElement element = TextUtils.isEmpty(json) ? null : new JsonParser().parse(json);
            object = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            object = null;
        }
        if (object == null) {
            throw new CacheException(CacheError.ERROR_CODE_UNABLE_PARSE_RESPONSE, "unable to parse response", json);
        }
        String err = object.has("err") && !object.get("err").isJsonNull() ? object.get("err").getAsString() : null;
        // "ok" passes in any case, such as "OK".
        if ("ok".equalsIgnoreCase(err)) {
            return;
        }
        String errMsg = object.has("errMsg") && !object.get("errMsg").isJsonNull()
                ? object.get("errMsg").getAsString() : null;
        int code;
        try {
            // For example, err "1002" becomes code 1002. A word such as "fail", or a missing err
            // (parseInt of null also throws NumberFormatException), becomes
            // ERROR_CODE_ILLEGAL_RESPONSE.
            code = Integer.parseInt(err);
        } catch (NumberFormatException e) {
            code = CacheError.ERROR_CODE_ILLEGAL_RESPONSE;
        }
        throw new CacheException(new CacheError(code, err, errMsg, json));
    }

    /** Stores the file of a cacheable request so later registrations are answered from it. */
    public static void addCache(Context context, RequestInfo info, File file) {
        // Below 0 means never cached, and a null file means nothing was downloaded.
        if (!info.mUseCache || info.mExpires < 0 || file == null || CacheConfig.getContentUri() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // An mExpires above 0 wins; 0 falls back by type. For example, an image with mExpires 0
        // lives CacheConfig.getCacheTimeForImg ms past now.
        long time = info.mExpires > 0 ? info.mExpires
                : info.mType == ResType.image ? CacheConfig.getCacheTimeForImg()
                : info.mType == ResType.raw ? CacheConfig.getCacheTimeForRaw()
                : CacheConfig.getCacheTimeForApi();
        String identity = postIdentity(info);
        ContentValues values = new ContentValues();
        // Stored under the uri as created: decoding rewrites mUri before the request is sent.
        values.put(Caches.COLUMN_URL, info.mOriginUri);
        values.put(Caches.COLUMN_FILE_PATH, file.getAbsolutePath());
        values.put(Caches.COLUMN_POST_IDENTITY, identity);
        values.put(Caches.COLUMN_EXPIRES, now + time);
        values.put(Caches.COLUMN_UPDATE_TIME, now);
        values.put(Caches.COLUMN_ACCESS_TIME, now);
        values.put(Caches.COLUMN_AUTHLEVEL, info.mAuthLevel);
        ContentResolver resolver = context.getContentResolver();
        String where = Caches.COLUMN_URL + "=? AND " + Caches.COLUMN_POST_IDENTITY + "=?";
        String[] args = new String[] {info.mOriginUri, identity};
        // Updates first and inserts only if no row matched, so each pair of uri and identity keeps
        // a single row.
        if (resolver.update(CacheConfig.getContentUri(), values, where, args) <= 0) {
            resolver.insert(CacheConfig.getContentUri(), values);
        }
    }

    /** Deletes the matching rows and their files. */
    public static void removeCache(Context context, String where, String[] args) {
        if (CacheConfig.getContentUri() == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CacheConfig.getContentUri(),
                new String[] {Caches.COLUMN_FILE_PATH}, where, args, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Files are deleted before rows, while their paths can still be read; a failed
                    // delete is ignored.
                    new File(cursor.getString(0)).delete();
                }
            } finally {
                cursor.close();
            }
        }
        resolver.delete(CacheConfig.getContentUri(), where, args);
    }

    public static void removeExpiredEntries(Context context) {
        // Matches rows strictly earlier than now. getCacheFile already ignores a row expiring at
        // exactly now, so such a row lingers until a later sweep.
        removeCache(context, Caches.COLUMN_EXPIRES + "<?",
                new String[] {String.valueOf(System.currentTimeMillis())});
    }

    /** A new file for a download: 0 in the external cache folder, 1 in the app's own storage. */
    public static File generateSaveFile(Context context, ResType type, String url, int location)
            throws GenerateSaveFileError {
        // Any location other than 0 selects the internal folder.
        File dir = location == 0 ? CacheConfig.getExternalDownloadDir()
                : new File(context.getCacheDir(), "caches");
        // Two first downloads may race to make the folder: only a folder still missing fails.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new GenerateSaveFileError("unable to create " + dir);
        }
        try {
            // Using the type name as prefix gives names such as image-<random>.cache;
            // createTempFile needs a prefix of at least 3 characters, which "api-" meets.
            return File.createTempFile(type.name() + "-", ".cache", dir);
        } catch (IOException e) {
            throw new GenerateSaveFileError(e.getMessage());
        }
    }
}
