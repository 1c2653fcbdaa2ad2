package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Counts for the current user; an absent JSON key leaves 0.
 */
public class UserCount implements Serializable {

    @SerializedName("my_visit_count")
    public int mVisitCount;

    @SerializedName("my_subject_count")
    public int mRecordCount;

    @SerializedName("my_fav_count")
    public int mFavCount;

    @SerializedName("my_like_count")
    public int mLikeCount;

    @SerializedName("my_black_count")
    public int mBlacklistCount;
}
