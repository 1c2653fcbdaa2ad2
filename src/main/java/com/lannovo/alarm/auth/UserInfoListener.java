/*
 * WeixinOAuth calls it on the main thread; SinaWeiboOAuth calls it on the caller's thread.
 */
package com.lannovo.alarm.auth;

/**
 * Result of one getUserInfo call. The onFailure codes are MyAuthorization's ERROR_CODE values.
 */
public interface UserInfoListener {
    void onSuccess(AuthUserDetail detail);

    void onFailure(int code, String msg);
}
