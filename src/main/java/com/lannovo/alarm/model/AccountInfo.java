/*
 * Serializable record of the signed-in account: uid and token, profile fields such as nickname,
 * sex, birthday, city and avatar, a login type and an expiry time.
 */
package com.lannovo.alarm.model;

import com.lannovo.alarm.auth.AuthUserDetail;

import java.io.Serializable;

public class AccountInfo implements Serializable {
	/**
	 * 用户的uid
	 */
	public String mUid;
	/**
	 * 用户的token
	 */
	public String mToken;

	public String mNickName;
	
	public AuthUserDetail.SEX mSex;
	
	public String mBirthday;
	
	public String mCity;
	
	public String mProvince;
	
	/**
	 * 登录用户的头像
	 */
	public String mHeadUrl;

	public int mLoginType;
	
	/**
	 * 过期时间
	 */
	public long mExpired;
}
