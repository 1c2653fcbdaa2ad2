/*
 * Base envelope for server replies, carrying err, errMsg and the ext side data. Item, ItemList and
 * TaList extend it with their own payloads.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {

    public static final String STATUS_SUCCESS = "OK";

    private static final long serialVersionUID = -854430418010090632L;

    @SerializedName("err")
    public String errorCode;

    @SerializedName("errMsg")
    public String errorMsg;

    /**
     * 外链项
     */
    @SerializedName("ext")
    public Ext ext;
}
