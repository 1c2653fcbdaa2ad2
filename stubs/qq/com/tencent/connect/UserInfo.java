// Stand-in for the Tencent QQ SDK's profile request. For a valid session it completes with a
// profile made from the install's openid (nickname "QQ用户" + the openid's last four characters,
// empty head url, province, city and gender); without one it reports UiError(-1). Posted once to
// the main looper.
package com.tencent.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject jo = new JSONObject();
        final boolean valid = mToken != null && mToken.isSessionValid();
        if (valid) {
            String openId = mToken.getOpenId();
            try {
                jo.put("ret", 0);
                jo.put("nickname", "QQ用户" + openId.substring(openId.length() - 4));
                jo.put("figureurl_qq_2", "");
                jo.put("province", "");
                jo.put("city", "");
                jo.put("gender", "");
            } catch (JSONException e) {
                // not reached
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(jo);
                } else {
                    listener.onError(new UiError(-1, "not signed in", null));
                }
            }
        });
    }
}
