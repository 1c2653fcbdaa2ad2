/*
 * List entry pairing another user's id from otherUserId with an attached User and a distance.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class Ta extends BaseData {

    private static final long serialVersionUID = 6104365438362150676L;
    
    @SerializedName("otherUserId")
    public String mTargetUserId;
    
    public User mTargetUser;
    
    /**
     * 距离
     */
    @SerializedName("distance")
    public double mDistance;
}
