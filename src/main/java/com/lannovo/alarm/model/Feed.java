/*
 * Gson model of a feed entry. getRing converts the entry into a Ring so that feed items can use
 * the same handling as rings.
 */
package com.lannovo.alarm.model;

import com.lannovo.alarm.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Feed extends BaseData {

    private static final long serialVersionUID = 3535503877890916274L;

    @SerializedName("subjectId")
    public String mFeedId;

    @SerializedName("ownerUserId")
    public String mUserId;

    @SerializedName("mediaSign")
    public String mResourceName;

    @SerializedName("type")
    public String mType;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("time")
    public long mTime;

    public User mUser;

    @SerializedName("relation")
    public String mRelation;

    @SerializedName("comment")
    public List<Comment> mCommentList;

    /**
     * Builds a new Ring from the subject id, title, owner and media name; mId, mCount and mTime
     * stay unset. Types S and ES become audio (S), and any other type becomes video (V).
     */
    public Ring getRing() {
        Ring ring = new Ring();
        ring.mRingId = mFeedId;
        ring.mTitle = mTitle;
        ring.mUserId = mUserId;
        ring.mUser = mUser;
        ring.mResourceName = mResourceName;
        // 这里将Feed中的音频流,统一为Ring中的音频
        if (StringUtil.equals(mType, "S") || StringUtil.equals(mType, "ES")) {
            ring.mResourceType = Ring.RES_TYPE_AUDIO;
        } else {
            ring.mResourceType = Ring.RES_TYPE_VIDEO;
        }
        return ring;
    }
}
