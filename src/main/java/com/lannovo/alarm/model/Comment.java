/*
 * Gson model of a comment on a ring, with reply links and an attached ring. Static helpers decide
 * whether a type string names a comment. Instance helpers read the commenter's nickname and
 * blacklist relation.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class Comment extends BaseData {

    private static final long serialVersionUID = -2163092982092097992L;
    
    public static final String COMMENT_TYPE_C = "comment_c";
    public static final String COMMENT_TYPE_S = "comment_s";
    
    public static final int READ_STATUS_ERROR = -1;
    public static final int READ_STATUS_NO = 0;
    public static final int READ_STATUS_YES = 4;

    @SerializedName("commentId")
    public String mCommentId;

    @SerializedName("subjectId")
    public String mRingId;

    @SerializedName("time")
    public long mTime;

    @SerializedName("content")
    public String mContent;
    
    @SerializedName("ownerUserId")
    public String mUserId;
    
    public User mUser;

    @SerializedName("replytoId")
    public String mReplyToId;

    public Comment mReplyTo;

    @SerializedName("replytoUserId")
    public String mReplyToUserId;

    public User mReplyToUser;
    
    public Ring mRing;
    
    /**
     * Starts at READ_STATUS_NO (0). The read value READ_STATUS_YES is 4, not 1, so always compare
     * against the constants rather than treating this as a 0/1 flag.
     */
    public int mReadStatus = READ_STATUS_NO;
    
    @SerializedName("status")
    public String status;

    /**
     * @Title: getUserNickname
     * @Description: 获取评论用户的昵称
     */
    public String getUserNickname() {
        // Returns an empty string instead of null when no user is attached.
        return mUser == null ? "" : mUser.mNickName;
    }
    
    /**
     * The constant-first equals makes this null-safe: a null type returns false.
     */
    public static boolean isComment(String type) {
        return COMMENT_TYPE_C.equals(type) || COMMENT_TYPE_S.equals(type);
    }
    
    public boolean isInBlack() {
        // True only when a user is attached and its relation is exactly black_to; a null user
        // counts as not blacklisted.
        return mUser != null && "black_to".equals(mUser.mRelation);
    }

    @Override
    public String toString() {
        return "Comment [mCommentId=" + mCommentId + ", mRingId=" + mRingId + ", mTime=" + mTime + ", mContent="
                + mContent + ", mUserId=" + mUserId + ", mUser=" + mUser + ", mReplyToId=" + mReplyToId + ", mReplyTo="
                + mReplyTo + ", mReplyToUserId=" + mReplyToUserId + ", mReplyToUser=" + mReplyToUser + ", mRing="
                + mRing + ", mReadStatus=" + mReadStatus + ", status=" + status + "]";
    }
}
