// Stand-in for the Tencent QQ SDK's session token (openid, access token, absolute expiry in ms).
package com.tencent.connect.auth;

public class QQToken {

    private String mOpenId;
    private String mAccessToken;
    private long mExpireTime;

    public QQToken(String openId, String accessToken, long expireTime) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mExpireTime = expireTime;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpireTime;
    }
}
