/*
 * Response carrying four Ta lists read from the keys like, liked, both and nearby. Any list
 * missing from the JSON stays null.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaList extends Response {

    private static final long serialVersionUID = 4612288883234222293L;

    // 我赞的人
    @SerializedName("like")
    public List<Ta> mMeLikeList;

    // 赞我的人
    @SerializedName("liked")
    public List<Ta> mLikeMeList;

    // 互赞的人
    @SerializedName("both")
    public List<Ta> mLikeBothList;

    // 附近的人
    @SerializedName("nearby")
    public List<Ta> mNearbyList;
}
