/*
 * Looks up string resources either by id through a given Context or by resource name through the
 * application instance. The id variants fall back to AlarmApplication.getInstance() when the
 * context is null, and they return "" when that is also null.
 */
package com.lannovo.alarm.util;

import android.content.Context;
import android.content.res.Resources;

import com.lannovo.alarm.AlarmApplication;

/**
 * App资源帮助类
 */
public final class ResourceUtil {
    private ResourceUtil() {
        // 私有构造函数
    }

    /**
     * 通过context获得字符串。
     */
    public static String getString(Context context, int resId) {
        return context != null ? context.getString(resId) : AlarmApplication.getInstance() != null ? AlarmApplication
                .getInstance().getString(resId) : "";
    }

    public static String getString(Context context, int resId, Object... formatArgs) {
        return context != null ? context.getString(resId, formatArgs) : AlarmApplication.getInstance() != null ?
                AlarmApplication.getInstance().getString(resId, formatArgs) : "";
    }

    /**
     * 通过字符串名称找到对应字符串资源。
     */
    public static String getString(final String key) {
        // Unlike the id variants there is no null fallback here, so AlarmApplication.getInstance()
        // must already be set.
        Resources r = AlarmApplication.getInstance().getResources();
        int id = r.getIdentifier(key, "string", AlarmApplication.getInstance().getPackageName());
        // getIdentifier returns 0 when the app package has no string resource with that name. That
        // case is logged as a warning and yields "" instead of throwing.
        if (id == 0) {
            MyLog.logW("getString() - Missing string: " + key);
            return "";
        } else {
            return r.getString(id);
        }
    }

    public static String getString(final String key, Object... formatArgs) {
        Resources r = AlarmApplication.getInstance().getResources();
        int id = r.getIdentifier(key, "string", AlarmApplication.getInstance().getPackageName());
        if (id == 0) {
            MyLog.logW("getString() - Missing string: " + key);
            return "";
        } else {
            return r.getString(id, formatArgs);
        }
    }
}
