/*
 * Unread counters from the JSON keys unread_to, unread_by, unread_both and unread_total, each
 * defaulting to 0 when absent.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeedCount implements Serializable {

    @SerializedName("unread_to")
    public int mMeLikeCount;

    @SerializedName("unread_by")
    public int mLikeMeCount;

    @SerializedName("unread_both")
    public int mLikeBothCount;
    
    @SerializedName("unread_total")
    public int mLikeTotalCount;

}
