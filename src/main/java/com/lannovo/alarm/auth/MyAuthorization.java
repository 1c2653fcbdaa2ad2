/*
 * Single entry point for social login on the SINAWEIBO, QZONE and WEIXIN platforms, delegating
 * each call to a SocialOAuth handler chosen per platform. The handler lives in the shared field
 * mOAuth, which authorize, getUserInfo and the clear methods replace when the platform changes.
 * onActivityResult and onWeixinAuthCallback forward to whichever handler was set last, so a result
 * must arrive before another platform is used. Stored sessions are read and cleared through
 * SessionManager. The class also exposes the numeric error codes that handlers pass to listeners.
 */
package com.lannovo.alarm.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.b.a;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

public final class MyAuthorization {
    public static String TAG = MyAuthorization.class.getSimpleName();

    /**
     * QZoneOAuth reports SDK errors with this code and puts the SDK's own code and message in the
     * text.
     */
    public static int ERROR_CODE_UNKNOW = 1000;

    /**
     * 未经授权，或已过期
     */
    public static int ERROR_CODE_AUTH_FAIL = 1005;
    /**
     * 获取到的accesstoken不正确，或缺少相关数据
     */
    public static int ERROR_CODE_ILLEGAL_RESPONSE = 1006;

    public static int ERROR_CODE_USERINFO_FAIL = 1010;
    public static int ERROR_CODE_USERINFO_ILLEGAL_ACCESSTOKEN = 1011;
    public static int ERROR_CODE_USERINFO_UNAUTH = 1013;
    
    private Context mContext;
    private SocialOAuth mOAuth;

    private static MyAuthorization sInstance;

    private MyAuthorization(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept for the life of the singleton and later contexts are
     * ignored; openWeixinLog runs on every call, and its failures are only printed.
     */
    public static synchronized MyAuthorization getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyAuthorization(context);
        }

        // 打开微信日志信息
        try {
            openWeixinLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sInstance;
    }

    // 打开微信日志信息
    static void openWeixinLog() throws Exception {
        // Reflection sets the static field level of the imported class a to 0; if the field is
        // absent, NoSuchFieldException is thrown and getInstance catches it.
        Field levelField = a.class.getDeclaredField("level");
        levelField.setAccessible(true);
        levelField.set(a.class, 0);
    }

    /**
     * 授权接口
     * 
     * @param activity
     * @param socialPlatform 授权平台
     * @param authorizationListener 授权成功时返回，回调函数
     */
    public void authorize(Activity activity, SocialPlatform socialPlatform,
            AuthorizationListener authorizationListener) {
        mOAuth = getSocialOAuth(socialPlatform);
        if (mOAuth != null) {
            mOAuth.authorize(activity, authorizationListener);
        }
    }

    /**
     * 获取用户信息接口 <br>
     * 注意：方法调用前提是已授权,即调用{@link #authorize(Activity, SocialPlatform,
     * AuthorizationListener)
     * }
     * 
     * @param socialPlatform 授权平台
     * @param userInfoListener 回调函数
     */
    public void getUserInfo(SocialPlatform socialPlatform, UserInfoListener userInfoListener) {
        // Reuses the handler from authorize when the platform matches, so its token state is still
        // available.
        mOAuth = getSocialOAuth(socialPlatform);
        if (mOAuth != null) {
            mOAuth.getUserInfo(userInfoListener);
        }
    }

    /**
     * For a platform outside the three handled, the previous handler, if any, is returned
     * unchanged.
     */
    private SocialOAuth getSocialOAuth(SocialPlatform socialPlatform) {
        if (socialPlatform == SocialPlatform.SINAWEIBO) {
            // An existing handler is kept only if it is of the right class, so repeated calls for
            // one platform share its state.
            if (mOAuth == null || !(mOAuth instanceof SinaWeiboOAuth)) {
                mOAuth = new SinaWeiboOAuth(mContext);
            }
        } else if (socialPlatform == SocialPlatform.QZONE) {
            if (mOAuth == null || !(mOAuth instanceof QZoneOAuth)) {
                mOAuth = new QZoneOAuth(mContext);
            }
        } else if (socialPlatform == SocialPlatform.WEIXIN) {
            if (mOAuth == null || !(mOAuth instanceof WeixinOAuth)) {
                mOAuth = new WeixinOAuth(mContext);
            }
        }
        return mOAuth;
    }

    /**
     * 判断是否已经授权
     * 
     */
    public boolean isAuthorizationReady(SocialPlatform socialPlatform) {
        SessionManager.Session session = SessionManager.getInstance(mContext).get(socialPlatform);
        // Ready means a stored session exists and its expiry time has not passed; the handler's
        // own state is not checked.
        return (session == null || session.isExpired()) ? false : true;
    }

    /**
     * 清除授权信息
     */
    public void clearAuthorizationInfo(SocialPlatform socialPlatform) {
        // 移除SessionManager信息
        SessionManager.getInstance(mContext).remove(socialPlatform);

        // 移除该平台上的信息
        mOAuth = getSocialOAuth(socialPlatform);
        // This also makes this platform's handler the current one in mOAuth.
        if (mOAuth != null) {
            mOAuth.clearAuthorizationInfo();
        }
    }

    /**
     * 清除所有平台的授权信息
     */
    public boolean clearAllAuthorizationInfos() {
        // 移除各平台相应的信息
        for (SocialPlatform platform : SocialPlatform.values()) {
            // Each call swaps mOAuth, so after the loop it holds the last platform's handler.
            SocialOAuth oauth = getSocialOAuth(platform);
            if (oauth != null) {
                oauth.clearAuthorizationInfo();
            }
        }

        // 移除SessionManager信息
        return SessionManager.getInstance(mContext).removeAll();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Goes only to the current handler, i.e. the platform used most recently.
        if (mOAuth != null) {
            mOAuth.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onWeixinAuthCallback(SendAuth.Resp resp) {
        if (mOAuth != null) {
            // Ignored unless the current handler is a WeixinOAuth.
            if (mOAuth instanceof WeixinOAuth) {
                WeixinOAuth weixinOAuth = (WeixinOAuth) mOAuth;
                weixinOAuth.onAuthCallback(resp);
            }
        }
    }
}
