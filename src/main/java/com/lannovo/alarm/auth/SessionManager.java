/*
 * Persists one login session per social platform in the private SharedPreferences file
 * auth.sdk.social.SESSION, keyed by the platform's toString value. Each Session is stored as a
 * JSON string built by Session.toString and read back through the JSON constructor, so both must
 * agree on the keys access_token, social_platform, expires_time and social_uid. Removing sessions
 * also wipes every WebView cookie. One instance is shared, and writes use commit, so the returned
 * boolean reports whether the write succeeded.
 */
package com.lannovo.alarm.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
    private Context mContext;
    private SharedPreferences mPreferences;
    private static SessionManager sInstance;

    private SessionManager(Context context) {
        // The application context is kept for cookie clearing rather than the caller's context.
        mContext = context.getApplicationContext();
        mPreferences = context.getSharedPreferences("auth.sdk.social.SESSION", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SessionManager(context);
        }
        return sInstance;
    }

    private void clearCookie() {   
        try {
            // Any failure here is only logged and does not stop the preference removal that
            // follows.
            CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            // Clears all cookies, not just those of one platform.
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            Log.e(MyAuthorization.TAG, "Cookie remove failed");
        }
    }

    public boolean remove(SocialPlatform platform) {
        clearCookie();
        return mPreferences.edit().remove(platform.toString()).commit();
    }

    public boolean removeAll() {
        clearCookie();
        return mPreferences.edit().clear().commit();
    }

    public Session save(SocialPlatform socialPlatform, AuthUser authUser) {
        Session session = new Session(socialPlatform, authUser);
        save(session);
        return session;
    }

    public Session save(JSONObject jsonObject) {
        Session session = null;
        try {
            session = new Session(jsonObject);
            // A JSON object missing social_platform or access_token throws; the exception is
            // swallowed, and null is returned with nothing saved.
            save(session);
        } catch (JSONException e) {
            // ignore
        }
        return session;
    }

    public boolean save(Session session) {
        // The key is the Session's platform string, which matches the key get uses when the
        // session came from a SocialPlatform.
        return mPreferences.edit().putString(session.getSocialPlatform(), session.toString()).commit();
    }

    public Session get(SocialPlatform platform) {
        Session session = null;

        String json = mPreferences.getString(platform.toString(), null);
        // Returns null when nothing is stored, when the value is empty, or when it is not valid
        // JSON with the required keys.
        if (json != null && json.length() != 0) {
            try {
                session = new Session(new JSONObject(json));
            } catch (JSONException e) {}
        }
        return session;
    }

    public Map<String, Session> getAll() {
        Map<String, Session> sessions = new HashMap<String, Session>();
        Session session;
        Map<String, ?> all = mPreferences.getAll();
        Set<? extends Map.Entry<String, ?>> entries = all.entrySet();
        
        String key;
        String value;
        Iterator<? extends Map.Entry<String, ?>> iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ?> entry = iter.next();
            key = entry.getKey();
            // Every stored value is expected to be a String; entries whose JSON fails to parse are
            // skipped.
            value = (String) entry.getValue();
            try {
                session = new Session(new JSONObject(value));
                sessions.put(key, session);
            } catch (JSONException e) {
                // ignore
            }
            session = null;
        }
        return sessions;
    }

    /**
     * Holds one login's access token, platform name, platform user id and expiry time in epoch
     * milliseconds.
     */
    public static class Session implements Serializable {

        private static final long serialVersionUID = 7019943935666025298L;
        private String accessToken;
        private String socialPlatform;
        private String socialUid;
        private long expiresTime;

        private Session(SocialPlatform socialPlatform, AuthUser authUser) {
            this.socialPlatform = socialPlatform.toString();
            accessToken = authUser.getAccessToken();
            socialUid = authUser.getId();
            expiresTime = authUser.getExpiresTime();
        }

        private Session(JSONObject json) throws JSONException {
            this.socialPlatform = json.getString("social_platform");
            accessToken = json.getString("access_token");
            // social_uid falls back to an empty string, and expires_time falls back to 0, which
            // counts as expired.
            socialUid = json.optString("social_uid");
            expiresTime = json.optLong("expires_time");
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("access_token", accessToken)
                    .put("social_platform", socialPlatform)
                    .put("expires_time", expiresTime)
                    .putOpt("social_uid", socialUid);
            } catch (JSONException e) {}
            return json.toString();
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public long getExpiresTime() {
            return expiresTime;
        }

        public void setExpiresTime(long expiresTime) {
            this.expiresTime = expiresTime;
        }

        public String getSocialPlatform() {
            return socialPlatform;
        }

        public void setSocialPlatform(String socialPlatform) {
            this.socialPlatform = socialPlatform;
        }

        public String getSocialUid() {
            return socialUid;
        }

        public void setSocialUid(String socialUid) {
            this.socialUid = socialUid;
        }

        public boolean isExpired() {
            // The comparison is strict: e.g. expiresTime 1000 is still valid at time 1000 and
            // expired at 1001.
            return System.currentTimeMillis() > expiresTime;
        }
    }
}
