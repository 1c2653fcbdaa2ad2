/*
 * Gson model of a notice, plus static classifiers over its type string. isMagicEmoji matches the
 * three emoji types and isSystemNotice matches tags and weekly. isNotice accepts all seven types,
 * including alarm and like. Each test compares constant-first, so a null type returns false.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class Notice extends BaseData {

    private static final long serialVersionUID = 1096508442173808491L;

    // 魔法表情
    public static final String NOTICE_TYPE_KISS = "kiss";
    /**
     * The wire values differ from the constant names: WINK is sent as ogle and SMILE as laugh.
     */
    public static final String NOTICE_TYPE_WINK = "ogle";
    public static final String NOTICE_TYPE_SMILE = "laugh";

    public static boolean isMagicEmoji(String type) {
        return NOTICE_TYPE_KISS.equals(type) || NOTICE_TYPE_WINK.equals(type) || NOTICE_TYPE_SMILE.equals(type);
    }

    public static final String NOTICE_TYPE_HOT = "tags";
    public static final String NOTICE_TYPE_RANK = "weekly";

    public static boolean isSystemNotice(String type) {
        return NOTICE_TYPE_HOT.equals(type) || NOTICE_TYPE_RANK.equals(type);
    }

    // 闹钟设置提醒
    public static final String NOTICE_TYPE_SET = "alarm";

    public static final String NOTICE_TYPE_LIKE = "like";

    /**
     * Keep this list in step with the constants above. A new type that is added only to a group
     * method will still fail isNotice.
     */
    public static boolean isNotice(String type) {
        return NOTICE_TYPE_KISS.equals(type) || NOTICE_TYPE_WINK.equals(type) || NOTICE_TYPE_SMILE.equals(type)
                || NOTICE_TYPE_HOT.equals(type) || NOTICE_TYPE_RANK.equals(type) || NOTICE_TYPE_SET.equals(type)
                || NOTICE_TYPE_LIKE.equals(type);
    }

    public static final int PLAY_STATUS_ERROR = -1;
    public static final int PLAY_STATUS_NO = 0;
    public static final int PLAY_STATUS_YES = 1;
    
    @SerializedName("type")
    public String mType;
    
    /**
     * Initialised to PLAY_STATUS_NO. Gson builds Notice through its default constructor, so this
     * value stays when the JSON carries no such key.
     */
    public int mPlayStatus = PLAY_STATUS_NO;
    
    @SerializedName("time")
    public long mTime;

    @SerializedName("content")
    public String mContent;
    
    @SerializedName("opUserId")
    public String mUserId;
    
    @SerializedName("subjectId")
    public String mRingId;
    
    public User mUser;
    
    public Ring mRing;
    
    @SerializedName("reply")
    public String mReplyType;
    
    /**
     * Same blacklist test as in Comment: true only when a user is attached and its relation is
     * black_to.
     */
    public boolean isInBlack() {
        return mUser != null && "black_to".equals(mUser.mRelation);
    }

    @Override
    public String toString() {
        return "Notice [mType=" + mType + ", mPlayStatus=" + mPlayStatus + ", mTime=" + mTime + ", mContent="
                + mContent + ", mUserId=" + mUserId + ", mRingId=" + mRingId + ", mUser=" + mUser + ", mRing=" + mRing
                + ", mReplyType=" + mReplyType + "]";
    }
}
