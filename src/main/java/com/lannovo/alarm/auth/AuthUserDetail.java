/*
 * Carries the profile that WeixinOAuth.getUserInfo copies from the reply's nickname, headimgurl,
 * province and city keys, plus an optional sex. Values are stored as given, so a key missing from
 * the reply arrives as an empty string rather than null.
 */
package com.lannovo.alarm.auth;

/**
 * Profile of a social account, as its platform reports it.
 */
public class AuthUserDetail {
    public enum SEX {
        MAN, WOMAN
    }

    private String mName;
    private String mHeadUrl;
    private String mProvince;
    private String mCity;
    private String mBirthday;
    /**
     * Stays null when the platform reports neither man nor woman.
     */
    private SEX mSex;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getHeadUrl() {
        return mHeadUrl;
    }

    public void setHeadUrl(String headUrl) {
        mHeadUrl = headUrl;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public SEX getSex() {
        return mSex;
    }

    public void setSex(SEX sex) {
        mSex = sex;
    }
}
