/*
 * Gson-mapped body of a create-sub-account reply, extending the Response class of the other model
 * package. It holds a status code and a nested SubAccount whose fields are bound to JSON keys
 * through SerializedName.
 */
package com.lannovo.alarm.ccp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Extends the Response in com.lannovo.alarm.model, not the one declared in this package.
 */
public class CreateSubAccount extends com.lannovo.alarm.model.Response {
	private static final long serialVersionUID = 1931939164155763213L;
	/**
	 * With no SerializedName, default Gson naming reads this from the JSON key "statusCode".
	 */
	public String statusCode;
	/**
	 * Stays null when the reply has no "ccpAccount" object.
	 */
	@SerializedName("ccpAccount")
	public SubAccount subAccount;

	public static class SubAccount implements Serializable {

		private static final long serialVersionUID = 1717171449984064289L;
		/**
		 * The "m"-prefixed fields map from keys without that prefix.
		 */
		@SerializedName("id")
		public String mId;
		@SerializedName("userId")
		public String mUserId;
		@SerializedName("subAccountSid")
		public String subAccountSid;
		@SerializedName("subAccountPwd")
		public String subAccountPwd;
		@SerializedName("subToken")
		public String subToken;
		@SerializedName("voipAccount")
		public String voipAccount;
		@SerializedName("voipPwd")
		public String voipPwd;
		/**
		 * Bound to the key "time", not "createTime".
		 */
		@SerializedName("time")
		public String createTime;
		@SerializedName("modifyTime")
		public String modifyTime;

		@Override
		public String toString() {
			// Every field appears, including password and token values; an unset field prints as
			// "null".
			return "SubAccount [mId=" + mId + ", mUserId=" + mUserId
					+ ", subAccountSid=" + subAccountSid + ", subAccountPwd="
					+ subAccountPwd + ", subToken=" + subToken
					+ ", voipAccount=" + voipAccount + ", voipPwd=" + voipPwd
					+ ", createTime=" + createTime + ", modifyTime="
					+ modifyTime + "]";
		}

	}

	@Override
	public String toString() {
		// A nested account is printed through SubAccount.toString, or as "null" if absent.
		return "CreateSubAccount [statusCode=" + statusCode + ", subAccount="
				+ subAccount + "]";
	}

}
