/*
 * Implements QQ login and profile fetch on the Tencent SDK. authorize logs out and then starts a
 * login whose result reaches AuthListener, which turns the JSON into an AuthUser, saves it through
 * SessionManager and notifies the AuthorizationListener. getUserInfo then uses the same Tencent
 * instance's token and maps the profile JSON, in UserInfoRequestListener, into an AuthUserDetail.
 * Listeners are held by the SocialOAuth base class, and each is null-checked before use.
 */
package com.lannovo.alarm.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QZoneOAuth extends SocialOAuth {
    private static final String QZONE_APPID = "YOUR_QZONE_APP_ID";

    private Tencent mTencent;

    public QZoneOAuth(Context context) {
        super(context);
    }

    @Override
    public void authorize(Activity activity, AuthorizationListener authorizationListener) {
        setAuthorizationListener(authorizationListener);
        // A new Tencent instance is made on each authorize, and logout drops any earlier login so
        // the new one starts with no session.
        mTencent = Tencent.createInstance(QZONE_APPID, activity);
        mTencent.logout(getActivity());
        mTencent.login(activity, "all", new AuthListener());
    }

    @Override
    public void getUserInfo(UserInfoListener userInfoListener) {
        setUserInfoListener(userInfoListener);
        // Precondition: mTencent must already be set by authorize or clearAuthorizationInfo on
        // this instance, or this line throws NullPointerException.
        UserInfo mInfo = new UserInfo(getActivity(), mTencent.getQQToken());
        mInfo.getUserInfo(new UserInfoRequestListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void clearAuthorizationInfo() {
        // Creates the instance when clearing happens before any authorize, so that logout can
        // still run.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QZONE_APPID, getActivity());
        }
        mTencent.logout(getActivity());
    }

    class AuthListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response != null && response instanceof JSONObject) {
                JSONObject jo = (JSONObject) response;
                // Checks the SDK's own session as well as the response type; if either check
                // fails, the result is ERROR_CODE_ILLEGAL_RESPONSE.
                if (mTencent.isSessionValid()) {
                    AuthUser authUser = new AuthUser();
                    // expires_in is in seconds, e.g. 7776000 becomes now + 7,776,000,000 ms; a
                    // missing value gives 0, so the session counts as expired from the next
                    // millisecond.
                    authUser.setExpiresTime(System.currentTimeMillis() + jo.optLong("expires_in")
                            * 1000L);
                    authUser.setAccessToken(jo.optString("access_token"));
                    authUser.setId(jo.optString("openid"));
                    // Saved before the listener runs, so isAuthorizationReady is already true
                    // inside onSuccess.
                    SessionManager.getInstance(getActivity()).save(SocialPlatform.QZONE, authUser);
                    if (getAuthorizationListener() != null) {
                        getAuthorizationListener().onSuccess(authUser);
                    }
                } else {
                    if (getAuthorizationListener() != null) {
                        getAuthorizationListener().onFailure(MyAuthorization.ERROR_CODE_ILLEGAL_RESPONSE,
                                "illegal response");
                    }
                }
            } else {
                if (getAuthorizationListener() != null) {
                    getAuthorizationListener().onFailure(MyAuthorization.ERROR_CODE_ILLEGAL_RESPONSE,
                            "illegal response");
                }
            }
        }

        @Override
        public void onError(UiError error) {
            if (getAuthorizationListener() != null) {
                getAuthorizationListener().onFailure(MyAuthorization.ERROR_CODE_UNKNOW,
                        "code=" + error.errorCode + ", message=" + error.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            if (getAuthorizationListener() != null) {
                getAuthorizationListener().onCancel();
            }
        }
    }

    class UserInfoRequestListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            JSONObject jo = null;
            if (response != null && response instanceof JSONObject) {
                jo = (JSONObject) response;

                AuthUserDetail detail = new AuthUserDetail();
                detail.setName(jo.optString("nickname"));
                // figureurl_qq_2 is taken as the avatar URL.
                detail.setHeadUrl(jo.optString("figureurl_qq_2"));
                detail.setProvince(jo.optString("province"));
                detail.setCity(jo.optString("city"));

                // Only the exact strings 男 and 女 set a sex; any other value leaves it unset.
                String gender = jo.optString("gender");
                if (gender != null) {
                    if (gender.equals("男")) {
                        detail.setSex(AuthUserDetail.SEX.MAN);
                    } else if (gender.equals("女")) {
                        detail.setSex(AuthUserDetail.SEX.WOMAN);
                    }
                }

                if (getUserInfoListener() != null) {
                    getUserInfoListener().onSuccess(detail);
                }
            } else {
                if (getUserInfoListener() != null) {
                    getUserInfoListener().onFailure(MyAuthorization.ERROR_CODE_ILLEGAL_RESPONSE,
                            "illegal response");
                }
            }
        }

        @Override
        public void onError(UiError error) {
            if (getUserInfoListener() != null) {
                getUserInfoListener().onFailure(MyAuthorization.ERROR_CODE_UNKNOW,
                        "code=" + error.errorCode + ", message=" + error.errorMessage);
            }
        }

        /**
         * Cancel is not forwarded, so the user info listener gets no call in that case.
         */
        @Override
        public void onCancel() {
        }
    }
}
