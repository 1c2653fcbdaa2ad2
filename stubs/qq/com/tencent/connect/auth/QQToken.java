// Stand-in for the Tencent QQ SDK's session token (openid, access token, absolute expiry in ms).
package com.tencent.connect.auth;

public class QQToken {

    private final String mOpenId;
    private final String mAccessToken;
    private final long mExpireTime;

    public QQToken(String openId, String accessToken, long expireTime) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mExpireTime = expireTime;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpireTime;
    }
}
