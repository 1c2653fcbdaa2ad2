/*
 * Wraps Android SharedPreferences so callers read and write typed values by key. Values go either
 * through a cached instance per preferences name or through static helpers bound to an Activity's
 * own preferences. getInstance builds each named instance once and keeps it in a static map, and
 * the name "_common" stands for the app's default preferences. Plain put methods write
 * synchronously with commit. The Asyn variants go through putSharedValueAsyn, which uses apply
 * when applySupported says the platform has it and otherwise commits on an AsyncTask;
 * putSharedObject turns one Object value into the matching Editor call for both paths.
 */
package com.lannovo.alarm.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PreferenceManager {
    /**
     * Cache of one instance per preferences name. It is only read and written inside the
     * synchronized getInstance, so concurrent first calls for the same name still get one shared
     * instance.
     */
    private static Map<String, PreferenceManager> sInstanceMap =
            new HashMap<String, PreferenceManager>();
    private final SharedPreferences mPreferences;

    private PreferenceManager(Context context, String name) {
        // The reserved name "_common" selects the default preferences file, so
        // getInstance(context) and getInstance(context, "_common") share data; any other name
        // opens a private file of that name.
        if (name.equals("_common")) {
            mPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static PreferenceManager getInstance(Context context) {
        return getInstance(context, "_common");
    }

    public static synchronized PreferenceManager getInstance(Context context, String name) {
        // Rejects names that StringUtil.isEmptyOrWhitespace reports as blank, before any cache
        // lookup or file is opened.
        if (StringUtil.isEmptyOrWhitespace(name)) {
            throw new IllegalArgumentException("name is null.");
        }

        PreferenceManager manager = null;
        if (sInstanceMap.containsKey(name)) {
            manager = sInstanceMap.get(name);
        }
        // On a miss the instance is built from the application context, so the cached object does
        // not hold on to the Activity or other short-lived context passed in.
        if (manager == null) {
            manager = new PreferenceManager(context.getApplicationContext(), name);
            sInstanceMap.put(name, manager);
        }
        return manager;
    }

    public String getSharedString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * commit writes to disk on the calling thread and blocks until done; the Asyn variant avoids
     * that wait on the main thread.
     */
    public void putSharedString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void putSharedStringAsyn(String key, String value) {
        putSharedValueAsyn(key, value);
    }

    public int getSharedInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putSharedInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putSharedIntAsyn(String key, int value) {
        putSharedValueAsyn(key, value);
    }

    public long getSharedLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putSharedLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void putSharedLongAsyn(String key, long value) {
        putSharedValueAsyn(key, value);
    }

    public boolean getSharedBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putSharedBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putSharedBooleanAsyn(String key, boolean value) {
        putSharedValueAsyn(key, value);
    }

    /**
     * Goes through putSharedObject so the Set is stored as a native string set or as a
     * comma-joined string depending on SDK level, then commits synchronously.
     */
    public void putSharedStringSet(String key, Set<String> values) {
        Editor edit = mPreferences.edit();
        putSharedObject(edit, key, values);
        edit.commit();
    }

    public void putSharedStringSetAsyn(String key, Set<String> values) {
        putSharedValueAsyn(key, values);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Set<String> getSharedStringSet(String key, Set<String> defValues) {
        Set<String> ret = null;
        // From Honeycomb on, string sets are stored natively, and defValues comes back when the
        // key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ret = mPreferences.getStringSet(key, defValues);
        } else {
            // Below Honeycomb, putSharedObject wrote the set as one comma-joined string, and it is
            // split back on ",": a stored "a,b" gives a set of "a" and "b".
            final String str = getSharedString(key, null);
            if (str != null) {
                ret = StringUtil.string2Set(str, ",", false);
            }
        }
        return ret;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void putSharedValueAsyn(final String key, final Object value) {
        // apply updates the in-memory values at once and writes to disk in the background. Before
        // Gingerbread there is no apply, so the same edit is committed on an AsyncTask thread
        // instead. Either way the caller returns before the disk write finishes.
        if (applySupported()) {
            final Editor edit = mPreferences.edit();
            putSharedObject(edit, key, value);
            edit.apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final Editor edit = mPreferences.edit();
                    putSharedObject(edit, key, value);
                    edit.commit();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Maps a boxed value onto the matching Editor put call by its runtime type. A null value
     * removes the key, and a value of any type not listed adds nothing to the edit. The caller
     * owns the Editor and must commit or apply it.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void putSharedObject(Editor edit, String key, Object value) {
        if (value == null) {
            edit.remove(key);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            // Set elements are cast as Strings; on older SDKs they are flattened with "," so
            // getSharedStringSet can split them back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                edit.putStringSet(key, (Set<String>) value);
            } else {
                new HashSet<String>((Set<String>) value);
                edit.putString(key, StringUtil.join((Set<String>) value, ","));
            }
        }
    }

    /**
     * Removes all given keys in one edit and a single commit.
     */
    public void removeShare(String... keys) {
        Editor edit = mPreferences.edit();
        for (String key : keys) {
            edit.remove(key);
        }
        edit.commit();
    }

    /**
     * The static helpers from here on work on Activity.getPreferences(0), the Activity's own
     * private preferences file. That file is separate from the store of every PreferenceManager
     * instance, and these helpers cache nothing between calls.
     */
    public static void remove(Activity ac, String... keys) {
        Editor edit = ac.getPreferences(0).edit();
        for (String key : keys) {
            edit.remove(key);
        }
        edit.commit();
    }

    /**
     * Same apply-or-AsyncTask split as putSharedValueAsyn, applied to one key of the Activity's
     * preferences; the other Asyn helpers below follow the same pattern.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void removeAsyn(final Activity ac, final String key) {
        if (applySupported()) {
            ac.getPreferences(0).edit().remove(key).apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ac.getPreferences(0).edit().remove(key).commit();
                    return null;
                }
            }.execute();
        }
    }

    // activity boolean
    public static boolean getBoolean(Activity ac, String key, boolean defValue) {
        return ac.getPreferences(0).getBoolean(key, defValue);
    }

    public static void putBoolean(Activity ac, String key, boolean value) {
        SharedPreferences sp = ac.getPreferences(0);
        sp.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void putBooleanAsyn(final Activity ac, final String key, final boolean value) {
        if (applySupported()) {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putBoolean(key, value).apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putBoolean(key, value).commit();
                    return null;
                }
            }.execute();
        }
    }

    // long
    public static long getLong(Activity ac, String key, long defValue) {
        return ac.getPreferences(0).getLong(key, defValue);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void putLongAsyn(final Activity ac, final String key, final long value) {
        if (applySupported()) {
            ac.getPreferences(0).edit().putLong(key, value).apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putLong(key, value).commit();
                    return null;
                }
            }.execute();
        }
    }

    // int
    public static int getInt(Activity ac, String key, int defValue) {
        return ac.getPreferences(0).getInt(key, defValue);
    }

    public static void putInt(Activity ac, String key, int value) {
        SharedPreferences sp = ac.getPreferences(0);
        sp.edit().putInt(key, value).commit();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void putIntAsyn(final Activity ac, final String key, final int value) {
        if (applySupported()) {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putInt(key, value).apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putInt(key, value).commit();
                    return null;
                }
            }.execute();
        }
    }

    // string
    public static String getString(Activity ac, String key, String defValue) {
        return ac.getPreferences(0).getString(key, defValue);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void putStringAsyn(final Activity ac, final String key, final String value) {
        if (applySupported()) {
            SharedPreferences sp = ac.getPreferences(0);
            sp.edit().putString(key, value).apply();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sp = ac.getPreferences(0);
                    sp.edit().putString(key, value).commit();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Reports whether SharedPreferences.Editor.apply can be called, which is true from Gingerbread
     * (API 9) on.
     */
    public static boolean applySupported() {
        boolean supported = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                supported = true;
            }
        } catch (NoClassDefFoundError ignore) {
        }
        return supported;
    }
}
