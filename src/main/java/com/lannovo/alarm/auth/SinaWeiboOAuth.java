/*
 * Reports failure straight away, on the calling thread, for every authorization and user-info
 * call. The activity-result and clearing hooks do nothing.
 */
package com.lannovo.alarm.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sina Weibo sign-in. No Weibo SDK is built in, so authorization and user info report a failure.
 */
public class SinaWeiboOAuth extends SocialOAuth {

    public SinaWeiboOAuth(Context context) {
        super(context);
    }

    @Override
    public void authorize(Activity activity, AuthorizationListener authorizationListener) {
        // Stored first so getAuthorizationListener returns the caller's listener as on other
        // platforms, even though onFailure runs before authorize returns.
        setAuthorizationListener(authorizationListener);
        authorizationListener.onFailure(MyAuthorization.ERROR_CODE_UNKNOW, "unavailable");
    }

    @Override
    public void getUserInfo(UserInfoListener userInfoListener) {
        setUserInfoListener(userInfoListener);
        userInfoListener.onFailure(MyAuthorization.ERROR_CODE_UNKNOW, "unavailable");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void clearAuthorizationInfo() {
    }
}
