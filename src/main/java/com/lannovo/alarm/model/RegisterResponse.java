/*
 * Registration reply from Gson: the user id and nickname, an SPSSID value, whether the user is
 * new, and a sub-account object read from ccpAccount.
 */
package com.lannovo.alarm.model;

import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegisterResponse implements Serializable {

    private static final long serialVersionUID = 4885832601203057059L;

    @SerializedName("userId")
    public String mUserId;

    @SerializedName("nickName")
    public String mNickName;

    @SerializedName("SPSSID")
    public String mSpssid;

    @SerializedName("newUser")
    public boolean mNewUser;

    @SerializedName("ccpAccount")
    public CreateSubAccount.SubAccount mSubAccount;
}
