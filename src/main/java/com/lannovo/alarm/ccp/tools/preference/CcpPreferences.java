package com.lannovo.alarm.ccp.tools.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannovo.alarm.AlarmApplication;

/**
 * Preferences of the chat module.
 */
public final class CcpPreferences {

    private CcpPreferences() {
    }

    public static SharedPreferences getSharedPreferences() {
        return AlarmApplication.getInstance().getSharedPreferences("ccp_preferences", Context.MODE_PRIVATE);
    }
}
