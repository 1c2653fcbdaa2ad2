/*
 * Per-ring counters keyed by ring id, covering likes, comments, favourites, plays and uses, filled
 * by Gson from server maps. The getters treat a missing map or a missing key as 0. The
 * synchronized increase and decrease methods create a HashMap when the server sent none, update
 * the ring's entry and return the new value.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Count implements Serializable {

    private static final long serialVersionUID = 4918012308284155081L;

    // 点赞数
    @SerializedName("subjectLiked")
    public Map<String, Integer> mRingLikeMap;

    // 评论数
    @SerializedName("subjectCommented")
    public Map<String, Integer> mRingCommentMap;

    // 收藏数
    @SerializedName("subjectFavoed")
    public Map<String, Integer> mRingFavMap;

    // 试听数
    @SerializedName("visit")
    public Map<String, Integer> mRingPlayMap;

    // 设置数
    @SerializedName("setting")
    public Map<String, Integer> mRingUseMap;

    public int getLikeCount(String ringId) {
        return mRingLikeMap == null ? 0 : getInteger(mRingLikeMap, ringId);
    }

    /**
     * Synchronized so that two increments on the same Count object are not lost. Example: a ring
     * holding 3 becomes 4, and a ring absent from the map becomes 1.
     */
    public synchronized int increaseLikeCount(String ringId) {
        if (mRingLikeMap == null) {
            mRingLikeMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingLikeMap, ringId);
        val++;
        mRingLikeMap.put(ringId, val);
        return val;
    }

    public int getCommentCount(String ringId) {
        return mRingCommentMap == null ? 0 : getInteger(mRingCommentMap, ringId);
    }

    public synchronized int increaseCommentCount(String ringId) {
        if (mRingCommentMap == null) {
            mRingCommentMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingCommentMap, ringId);
        val++;
        mRingCommentMap.put(ringId, val);
        return val;
    }

    public int getFavCount(String ringId) {
        return mRingFavMap == null ? 0 : getInteger(mRingFavMap, ringId);
    }

    public synchronized int increaseFavCount(String ringId) {
        if (mRingFavMap == null) {
            mRingFavMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingFavMap, ringId);
        val++;
        mRingFavMap.put(ringId, val);
        return val;
    }

    /**
     * Clamped at zero: a count of 0, or a ring absent from the map, is stored as 0 rather than -1.
     * Example: 2 becomes 1, then 0, then stays 0.
     */
    public synchronized int decreaseFavCount(String ringId) {
        if (mRingFavMap == null) {
            mRingFavMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingFavMap, ringId);
        val--;
        val = Math.max(0, val);// 确保非负
        mRingFavMap.put(ringId, val);
        return val;
    }

    /**
     * No increase method exists for plays, so this only reads the value sent by the server.
     */
    public int getPlayCount(String ringId) {
        return mRingPlayMap == null ? 0 : getInteger(mRingPlayMap, ringId);
    }

    public int getUseCount(String ringId) {
        return mRingUseMap == null ? 0 : getInteger(mRingUseMap, ringId);
    }

    public synchronized int increaseUseCount(String ringId) {
        if (mRingUseMap == null) {
            mRingUseMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingUseMap, ringId);
        val++;
        mRingUseMap.put(ringId, val);
        return val;
    }

    /**
     * Turns an absent key or a null value into 0. Callers check the map itself for null before
     * calling.
     */
    private int getInteger(Map<String, Integer> map, String key) {
        Integer val = map.get(key);
        return val == null ? 0 : val;
    }
}
