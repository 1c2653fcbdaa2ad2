/*
 * Side data sent with a Response: per-ring like and favourite flags stored as 0 or 1, users and
 * rings keyed by id, and a Count of counters. Readers treat a missing map as empty, and the
 * synchronized setters create a map on first write.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Ext implements Serializable {

    private static final long serialVersionUID = 3540748528579106404L;
    
    // 记录是否点赞了这些铃音, ringId -> 0, 1
    @SerializedName("isLike")
    public Map<String, Integer> mIsLikeMap;

    // 记录是否收藏了了这些铃音, ringId -> 0, 1
    @SerializedName("isFavo")
    public Map<String, Integer> mIsFavMap;

    // 记录了这些用户, <userId, User>
    @SerializedName("user")
    public Map<String, User> mUserMap;
    
    // 记录了这些铃音, <ringId, Ring>
    @SerializedName("subject")
    public Map<String, Ring> mRingMap;

    // 记录了这些计数数据
    @SerializedName("counter")
    public Count mCount;

    /**
     * Only the value 1 counts as liked. A value of 0, a missing key or a missing map all read as
     * false.
     */
    public boolean isLike(String ringId) {
        return mIsLikeMap != null && getInteger(mIsLikeMap, ringId) == 1;
    }

    public synchronized void setIsLike(String ringId, boolean like) {
        if (mIsLikeMap == null) {
            mIsLikeMap = new HashMap<String, Integer>();
        }
        // Stores 0 instead of removing the key, so later reads go through the same lookup as
        // server-sent values.
        mIsLikeMap.put(ringId, like ? 1 : 0);
    }

    public boolean isFav(String ringId) {
        return mIsFavMap != null && getInteger(mIsFavMap, ringId) == 1;
    }

    public synchronized void setIsFav(String ringId, boolean like) {
        if (mIsFavMap == null) {
            mIsFavMap = new HashMap<String, Integer>();
        }
        mIsFavMap.put(ringId, like ? 1 : 0);
    }

    private int getInteger(Map<String, Integer> map, String key) {
        Integer val = map.get(key);
        return val == null ? 0 : val;
    }
    
    /**
     * Returns null both when no user map was sent and when the id is absent from it.
     */
    public User getUser(String userId) {
        return mUserMap == null ? null : mUserMap.get(userId);
    }
    
    public Ring getRing(String ringId) {
        return mRingMap == null ? null : mRingMap.get(ringId);
    }
}
