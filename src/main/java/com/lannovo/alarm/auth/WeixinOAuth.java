/*
 * Runs WeChat sign-in in two steps. authorize sends a SendAuth request to the WeChat app, and
 * onAuthCallback later receives the reply, trades its code for a token over HTTPS and keeps the
 * token and openid in fields. getUserInfo reads those fields, so it works only on the same
 * instance after a successful callback, and clearAuthorizationInfo empties them. Both network
 * calls go through request, which fetches on a new thread and answers on the main thread.
 */
package com.lannovo.alarm.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * WeChat sign-in. WeChat answers through wxapi.WXEntryActivity, which hands the SendAuth.Resp to
 * onAuthCallback; the code is then exchanged for a token on WeChat's open API. Nothing is sent
 * unless WeChat is installed and returns a code.
 */
public class WeixinOAuth extends SocialOAuth {
    private static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    private static final String WEIXIN_SECRET = "YOUR_WEIXIN_APP_SECRET";
    private static final String API = "https://api.weixin.qq.com/sns/";

    private IWXAPI mApi;
    private String mOpenId;
    private String mAccessToken;
    /**
     * Bound to the main looper, so every listener call made from request's replies runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public WeixinOAuth(Context context) {
        super(context);
    }

    @Override
    public void authorize(Activity activity, AuthorizationListener authorizationListener) {
        setAuthorizationListener(authorizationListener);
        // The activity argument is not used; the API object is built on the stored context.
        mApi = WXAPIFactory.createWXAPI(getActivity(), WEIXIN_APPID, true);
        mApi.registerApp(WEIXIN_APPID);
        // Without the WeChat app nothing is sent, and the failure arrives before authorize
        // returns.
        if (!mApi.isWXAppInstalled()) {
            authorizationListener.onFailure(MyAuthorization.ERROR_CODE_AUTH_FAIL, "weixin not installed");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        // A true result only means the request reached WeChat; the outcome comes back later
        // through onAuthCallback.
        if (!mApi.sendReq(req)) {
            authorizationListener.onFailure(MyAuthorization.ERROR_CODE_AUTH_FAIL, "weixin request failed");
        }
    }

    public void onAuthCallback(SendAuth.Resp resp) {
        // Captured as final so the network callback reports to this reply's listener even if
        // authorize runs again in the meantime.
        final AuthorizationListener l = getAuthorizationListener();
        // With no stored listener, for example when authorize never ran on this instance, the
        // reply is dropped.
        if (l == null) {
            return;
        }
        // A user cancel is kept apart from other errors. Any other nonzero errCode becomes
        // ERROR_CODE_AUTH_FAIL, with the code and message in the text.
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            l.onCancel();
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            l.onFailure(MyAuthorization.ERROR_CODE_AUTH_FAIL, "code=" + resp.errCode + ", message=" + resp.errStr);
        } else {
            request(API + "oauth2/access_token?appid=" + WEIXIN_APPID + "&secret=" + WEIXIN_SECRET
                    + "&code=" + encode(resp.code) + "&grant_type=authorization_code", new Result() {
                @Override
                public void onResult(JSONObject jo) {
                    // An error reply has no access_token, so optString gives an empty string and
                    // the reply is rejected, as is a failed fetch that yields null.
                    if (jo == null || jo.optString("access_token").length() == 0) {
                        l.onFailure(MyAuthorization.ERROR_CODE_ILLEGAL_RESPONSE, "illegal response");
                        return;
                    }
                    AuthUser authUser = new AuthUser();
                    // expires_in is in seconds: 7200 at time T gives T + 7,200,000 ms, and a
                    // missing value gives T itself.
                    authUser.setExpiresTime(System.currentTimeMillis() + jo.optLong("expires_in") * 1000L);
                    authUser.setAccessToken(jo.optString("access_token"));
                    authUser.setId(jo.optString("openid"));
                    mAccessToken = authUser.getAccessToken();
                    mOpenId = authUser.getId();
                    // Saved before the listener hears of success, so a listener that reads the
                    // session already sees the new token.
                    SessionManager.getInstance(getActivity()).save(SocialPlatform.WEIXIN, authUser);
                    l.onSuccess(authUser);
                }
            });
        }
    }

    @Override
    public void getUserInfo(final UserInfoListener userInfoListener) {
        setUserInfoListener(userInfoListener);
        // Only this instance's own token counts. After clearAuthorizationInfo, or on a fresh
        // instance, this fails at once on the calling thread.
        if (mAccessToken == null) {
            userInfoListener.onFailure(MyAuthorization.ERROR_CODE_USERINFO_UNAUTH, "unauthorized");
            return;
        }
        request(API + "userinfo?access_token=" + encode(mAccessToken) + "&openid=" + encode(mOpenId), new Result() {
            @Override
            public void onResult(JSONObject jo) {
                // WeChat reports errors as JSON carrying an errcode key, so that key alone marks
                // the failure.
                if (jo == null || jo.has("errcode")) {
                    userInfoListener.onFailure(MyAuthorization.ERROR_CODE_USERINFO_FAIL, "illegal response");
                    return;
                }
                AuthUserDetail detail = new AuthUserDetail();
                detail.setName(jo.optString("nickname"));
                detail.setHeadUrl(jo.optString("headimgurl"));
                detail.setProvince(jo.optString("province"));
                detail.setCity(jo.optString("city"));
                // 1 is male, 2 female, anything else unknown.
                int sex = jo.optInt("sex");
                if (sex == 1) {
                    detail.setSex(AuthUserDetail.SEX.MAN);
                } else if (sex == 2) {
                    detail.setSex(AuthUserDetail.SEX.WOMAN);
                }
                userInfoListener.onSuccess(detail);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void clearAuthorizationInfo() {
        // Only the in-memory fields are reset; the session saved by onAuthCallback is left as it
        // is.
        mAccessToken = null;
        mOpenId = null;
    }

    interface Result {
        void onResult(JSONObject jo);
    }

    /**
     * Null becomes an empty parameter value, and an encoding error also yields an empty string.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * GETs the url on a worker thread and hands the JSON reply (null on any error) to the main
     * thread.
     */
    private void request(final String url, final Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jo = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    // A body that is not a JSON object throws here and leaves jo null, the same as
                    // a network error.
                    jo = new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    // jo stays null
                }
                final JSONObject reply = jo;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(reply);
                    }
                });
            }
        }).start();
    }
}
