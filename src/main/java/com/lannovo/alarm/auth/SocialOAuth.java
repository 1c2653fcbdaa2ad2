/*
 * Defines the calls each platform implements and keeps the context plus the most recent
 * authorization and user-info listeners. Subclasses store a listener when a call starts and read
 * it back when an asynchronous reply arrives. A second call before the first reply therefore
 * replaces the listener, and the first caller hears nothing.
 */
package com.lannovo.alarm.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * One social platform's sign-in. The context is the one MyAuthorization was made with, often the
 * application context, so it is never cast to an Activity.
 */
public abstract class SocialOAuth {
    private Context mContext;
    private AuthorizationListener mAuthorizationListener;
    private UserInfoListener mUserInfoListener;

    public SocialOAuth(Context context) {
        mContext = context;
    }

    public abstract void authorize(Activity activity, AuthorizationListener authorizationListener);

    public abstract void getUserInfo(UserInfoListener userInfoListener);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void clearAuthorizationInfo();

    /**
     * Despite the name, returns the stored Context, not an Activity.
     */
    Context getActivity() {
        return mContext;
    }

    public AuthorizationListener getAuthorizationListener() {
        return mAuthorizationListener;
    }

    public void setAuthorizationListener(AuthorizationListener authorizationListener) {
        mAuthorizationListener = authorizationListener;
    }

    public UserInfoListener getUserInfoListener() {
        return mUserInfoListener;
    }

    public void setUserInfoListener(UserInfoListener userInfoListener) {
        mUserInfoListener = userInfoListener;
    }
}
