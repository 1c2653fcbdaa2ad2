/*
 * Serializable base for the Gson models, supplying the shared id field read from the JSON key id.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseData implements Serializable {

    private static final long serialVersionUID = -3448488075163303794L;

    @SerializedName("id")
    public String mId;
}
