/*
 * Records one listener's interest in a request: the request, its notify id, the listener, whether
 * it registered from a Looper thread, and the result set before delivery. Equality and hashing use
 * the first four, so a HashSet keeps one note for each combination.
 */
package com.lannovo.alarm.cache;

import org.apache.http.util.LangUtils;

public final class CacheNote {
    
    final int mNotifyID;
    final RequestInfo mInfo;
    final OnCacheListener mCacheListener;
    final boolean mInUIThread;
    Object mResult;

    CacheNote(RequestInfo info, int notifyID, OnCacheListener handler, boolean inUIThread) {
        this.mInfo = info;
        this.mNotifyID = notifyID;
        this.mCacheListener = handler;
        this.mInUIThread = inUIThread;
    }

    @Override
    public boolean equals(Object object) {
        // A null or non-CacheNote argument throws inside the try. For example, null fails on
        // other.mInfo, and the catch turns that into false.
        boolean result = true;
        if (this == object) {
            result = true;
        } else {
            try {
                CacheNote other = (CacheNote) object;
                if(!LangUtils.equals(this.mInfo, other.mInfo)) {
                    return false;
                }
                if(this.mNotifyID != other.mNotifyID) {
                    return false;
                }
                if(this.mInUIThread != other.mInUIThread) {
                    return false;
                }
                if(!LangUtils.equals(this.mCacheListener, other.mCacheListener)) {
                    return false;
                }
                
            } catch (Exception e) {
                result = false;
            }

        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // mResult is left out so the hash stays stable after the note is in a set and its result
        // is filled in.
        int hash = LangUtils.hashCode(LangUtils.HASH_SEED, this.mInfo);
        hash = LangUtils.hashCode(hash, this.mNotifyID);
        hash = LangUtils.hashCode(hash, this.mInUIThread);
        hash = LangUtils.hashCode(hash, this.mCacheListener);
        return hash;
    }
}
