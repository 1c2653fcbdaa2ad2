/*
 * Keeps a lock password and two push switches in a private SharedPreferences file named settings,
 * behind one shared instance. Reads return defaults for keys never written: null for the password
 * and true for both push switches. Every write uses commit(), which stores the value synchronously
 * before returning.
 */
package com.lannovo.alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User settings kept on the device: lock password and message push switches.
 */
public final class Settings {
    private static final String PREF_NAME = "settings";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_MESSAGE_PUSH = "message_push";
    private static final String KEY_MESSAGE_PUSH_SOUND = "message_push_sound";

    private static Settings sInstance;
    private final SharedPreferences mPreferences;

    private Settings(Context context) {
        // Uses the application context so the shared instance does not hold on to whichever
        // activity or service first asked for it.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at the same moment cannot create two instances; the
     * context passed after the first call is ignored.
     */
    public static synchronized Settings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Settings(context);
        }
        return sInstance;
    }

    public String getPassword() {
        return mPreferences.getString(KEY_PASSWORD, null);
    }

    /**
     * Null clears the password.
     */
    public void setPassword(String password) {
        if (password == null) {
            mPreferences.edit().remove(KEY_PASSWORD).commit();
        } else {
            mPreferences.edit().putString(KEY_PASSWORD, password).commit();
        }
    }

    public boolean isEnableMessagePush() {
        return mPreferences.getBoolean(KEY_MESSAGE_PUSH, true);
    }

    public void setEnableMessagePush(boolean enable) {
        mPreferences.edit().putBoolean(KEY_MESSAGE_PUSH, enable).commit();
    }

    public boolean isEnableMessagePushSound() {
        return mPreferences.getBoolean(KEY_MESSAGE_PUSH_SOUND, true);
    }

    public void setEnableMessagePushSound(boolean enable) {
        mPreferences.edit().putBoolean(KEY_MESSAGE_PUSH_SOUND, enable).commit();
    }
}
