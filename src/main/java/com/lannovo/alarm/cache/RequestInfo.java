/*
 * Describes one download and is built by chaining setters, each returning this. By default it uses
 * POST, the cache is on, mAuthLevel is 3 and mExpires is 0. equals and hashCode read the same four
 * fields, so mParams must not change while the request keys a map, or lookups stop finding it.
 */
package com.lannovo.alarm.cache;

import org.apache.http.NameValuePair;

import java.io.Serializable;
import java.util.List;

/**
 * One request for CacheManager. Equality covers type, method, the uri as created and mParams only:
 * requests key CacheManager's maps, and decoding rewrites mUri and mRequestParams afterwards.
 */
public class RequestInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ResType mType;
    /** Rewritten by the url translator before sending. */
    public String mUri;
    /** The uri as created; cache rows are stored under it. */
    final String mOriginUri;
    /**
     * List equality is order-dependent, so the same pairs in another order make a different
     * request.
     */
    public List<NameValuePair> mParams;
    /** mParams plus the auth parameters, filled by the url translator. */
    public List<NameValuePair> mRequestParams;
    /** 0 no extra params, 1 device info, 2 user too, 3 user only when logged in. */
    public int mAuthLevel = 3;
    public boolean mUseCache = true;
    /** Cache lifetime in ms; 0 uses CacheConfig's time for the type, below 0 is never cached. */
    public long mExpires;
    /**
     * Only get sends the parameters in the URL query.
     */
    public ResMethod mResMethod = ResMethod.post;
    /** Caller payload carried to the callback. */
    public Object mObject;

    public RequestInfo(ResType type, String uri) {
        mType = type;
        mUri = uri;
        mOriginUri = uri;
    }

    public RequestInfo setAuthLevel(int level) {
        mAuthLevel = level;
        return this;
    }

    public RequestInfo setUseCache(boolean useCache) {
        mUseCache = useCache;
        return this;
    }

    public RequestInfo setExpires(long expires) {
        mExpires = expires;
        return this;
    }

    public RequestInfo setParams(List<NameValuePair> params) {
        mParams = params;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RequestInfo)) {
            return false;
        }
        RequestInfo other = (RequestInfo) o;
        // mUri, mRequestParams, mAuthLevel, mUseCache, mExpires and mObject are left out, so
        // requests differing only in those are equal.
        return mType == other.mType && mResMethod == other.mResMethod
                && (mOriginUri == null ? other.mOriginUri == null : mOriginUri.equals(other.mOriginUri))
                && (mParams == null ? other.mParams == null : mParams.equals(other.mParams));
    }

    @Override
    public int hashCode() {
        int hash = mType == null ? 0 : mType.hashCode();
        hash = hash * 31 + (mResMethod == null ? 0 : mResMethod.hashCode());
        hash = hash * 31 + (mOriginUri == null ? 0 : mOriginUri.hashCode());
        // Mixes the same fields as equals with factor 31, so equal requests hash alike.
        return hash * 31 + (mParams == null ? 0 : mParams.hashCode());
    }
}
