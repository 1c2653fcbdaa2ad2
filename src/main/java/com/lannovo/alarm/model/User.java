/*
 * Gson model of a user profile: ids and relation, sex, nickname, avatar name, birth date parts,
 * horoscope, hobby, position time and distance, a self-description, a ring count and a
 * sub-account. The sex helpers test only against M, and toString prints a subset of the fields.
 */
package com.lannovo.alarm.model;

import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.util.StringUtil;
import com.google.gson.annotations.SerializedName;

public class User extends BaseData {

    public static final String SEX_BOY = "M";
    public static final String SEX_GIRL = "F";

    private static final long serialVersionUID = -2518367349297986099L;

    @SerializedName("userId")
    public String mUserId;

    @SerializedName("otherUserId")
    public String mOtherUserId;

    @SerializedName("relation")
    public String mRelation;

    @SerializedName("sex")
    public String mSex;

    @SerializedName("nickName")
    public String mNickName;

    @SerializedName("headImageSign")
    public String mHeadImageName;

    @SerializedName("loginTime")
    public long mLoginTime;

    @SerializedName("birthYear")
    public int mBirthYear;

    @SerializedName("birthMonth")
    public int mBirthMonth;

    @SerializedName("birthDay")
    public int mBirthDay;
    
    @SerializedName("horoscope")
    public int mHoroscope;
    
    @SerializedName("hobby")
    public String mHobby;

    @SerializedName("positionTime")
    public long mPositonTime;

    @SerializedName("distance")
    public double mDistance;

    @SerializedName("selfDescription")
    public String mSign;
    
    @SerializedName("time")
    public long mTime;

    @SerializedName("subject_count")
    public int mRingCount;
    
    @SerializedName("ccpAccount")
    public CreateSubAccount.SubAccount mSubAccount;
    
    public boolean isBoy() {
        // The match ignores case, so a lowercase m also counts as a boy.
        return StringUtil.equalsIgnoreCase(mSex, SEX_BOY);
    }
    
    /**
     * SEX_GIRL is never compared: any value that isBoy rejects counts as a girl.
     */
    public boolean isGirl() {
        return !isBoy();
    }
    
    @Override
    public String toString() {
        // Relation, hobby, position time, distance and ring count are left out. A missing
        // sub-account prints as an empty string rather than null.
        return "User [mUserId=" + mUserId + ", mOtherUserId=" + mOtherUserId + ", mSex=" + mSex + ", mNickName="
                + mNickName + ", mHeadImageName=" + mHeadImageName + ", mLoginTime=" + mLoginTime + ", mBirthYear="
                + mBirthYear + ", mBirthMonth=" + mBirthMonth + ", mBirthDay=" + mBirthDay + ", mHoroscope="
                + mHoroscope + ", mSign=" + mSign + ", mTime=" + mTime + ", mSubAccount="
                + ((mSubAccount != null) ? mSubAccount.toString() : "") + "]";
    }
}
