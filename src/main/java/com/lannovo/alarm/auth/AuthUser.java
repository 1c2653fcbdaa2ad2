/*
 * Plain holder that WeixinOAuth fills after a token exchange and saves through SessionManager.
 * Fields stay null or 0 until set, and nothing checks the values.
 */
package com.lannovo.alarm.auth;

/**
 * The result of a social authorization: third-party id, access token and absolute expiry (ms).
 */
public class AuthUser {
    private String mId;
    private String mAccessToken;
    /**
     * Milliseconds since the epoch, computed as now plus expires_in times 1000.
     */
    private long mExpiresTime;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
