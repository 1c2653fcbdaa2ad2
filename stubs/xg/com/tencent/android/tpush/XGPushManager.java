// Stand-in for the Tencent XG push SDK's XGPushManager. Registration never leaves the device: the
// token is made once per install and kept in the SharedPreferences file "xg_stub" (key "token");
// the bound account is kept there under "account" ("*" unbinds and clears it). The callback gets
// onSuccess(token, 0) once, posted to the main looper.
package com.tencent.android.tpush;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {

    static final String PREFS = "xg_stub";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        register(context, null, callback);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        register(context, account, callback);
    }

    private static void register(Context context, String account, final XGIOperateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        SharedPreferences.Editor editor = sp.edit();
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            editor.putString("token", token);
        }
        if ("*".equals(account)) {
            editor.remove("account");
        } else if (account != null) {
            editor.putString("account", account);
        }
        editor.commit();
        if (callback != null) {
            final String data = token;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data, 0);
                }
            });
        }
    }
}
