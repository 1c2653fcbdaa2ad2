/*
 * Gson model of an audio, video or album subject, with its owner, counters and media name. copy
 * duplicates a Ring, and isRing and isAlbum classify it by resource type.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class Ring extends BaseData {

    private static final long serialVersionUID = 4239816560743521884L;

    public static final String RES_TYPE_AUDIO = "S";
    public static final String RES_TYPE_VIDEO = "V";
    public static final String RES_TYPE_ALBUM = "P";

    @SerializedName("subjectId")
    public String mRingId;

    @SerializedName("ownerUserId")
    public String mUserId;

    @SerializedName("user")
    public User mUser;

    public Count mCount;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("time")
    public long mTime;

    @SerializedName("cityNum")
    public String mCityCode;

    @SerializedName("mediaSign")
    public String mResourceName;

    @SerializedName("type")
    public String mResourceType;

    public int mRandomRingId;

    @Override
    public String toString() {
        return "Ring [mRingId=" + mRingId + ", mUserId=" + mUserId + ", mUser=" + mUser + ", mCount=" + mCount
                + ", mTitle=" + mTitle + ", mCityCode=" + mCityCode + ", mResourceName=" + mResourceName
                + ", mResourceType=" + mResourceType + ", mRandomRingId=" + mRandomRingId + "]";
    }

    /**
     * Shallow copy: mUser and mCount are shared with the original, so changing counts through the
     * copy also changes the source. mTime is not copied and stays 0.
     */
    public Ring copy() {
        Ring ring = new Ring();
        ring.mId = this.mId;
        ring.mRingId = this.mRingId;
        ring.mUserId = this.mUserId;
        ring.mUser = this.mUser;
        ring.mCount = this.mCount;
        ring.mTitle = this.mTitle;
        ring.mCityCode = this.mCityCode;
        ring.mResourceName = this.mResourceName;
        ring.mResourceType = this.mResourceType;
        ring.mRandomRingId = this.mRandomRingId;
        return ring;
    }
    
    /**
     * Audio (S) and video (V) count as rings. Album (P), any other type and null do not.
     */
    public boolean isRing() {
        return isRing(mResourceType);
    }
    
    public static boolean isRing(String resourceType) {
        return RES_TYPE_AUDIO.equals(resourceType) || RES_TYPE_VIDEO.equals(resourceType);
    }

    public boolean isAlbum() {
        return RES_TYPE_ALBUM.equals(mResourceType);
    }
}
