// Stand-in for the Tencent QQ SDK's entry class (sign-in and share). Nothing leaves the device:
// login completes for an identity made once for this install. The openid is kept in the
// SharedPreferences file "qq_stub" (key "openid", 32 hex digits); each login makes a new access
// token valid for EXPIRES_IN seconds. login's listener gets onComplete(JSONObject {openid,
// access_token, expires_in, ret 0}); shareToQQ's gets onComplete(JSONObject {ret 0}). Both are
// posted once to the main looper.
package com.tencent.tauth;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    public static final long EXPIRES_IN = 7776000L;

    private static QQToken sToken;

    private final Context mContext;

    private Tencent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * appId is ignored here, unlike the real SDK, which binds the instance to it.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    /**
     * scope is ignored and no QQ screen opens; the real SDK asks the user in QQ and reports
     * through onActivityResultData.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences sp = mContext.getSharedPreferences("qq_stub", Context.MODE_PRIVATE);
        String openId = sp.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("openid", openId).commit();
        }
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sToken = new QQToken(openId, token, System.currentTimeMillis() + EXPIRES_IN * 1000L);
        JSONObject jo = new JSONObject();
        try {
            jo.put("ret", 0);
            jo.put("openid", openId);
            jo.put("access_token", token);
            jo.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            // not reached: keys and values are plain
        }
        post(listener, jo);
        return 0;
    }

    public void logout(Context context) {
        sToken = null;
    }

    public boolean isSessionValid() {
        return sToken != null && sToken.isSessionValid();
    }

    public QQToken getQQToken() {
        return sToken;
    }

    /**
     * params are ignored; the real SDK opens QQ to share them.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ret", 0);
        } catch (JSONException e) {
            // not reached
        }
        post(listener, jo);
    }

    static void post(final IUiListener listener, final Object response) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
