/*
 * Generic pair of a payload under datas and a count under count.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class ResWithCount<T> {

    @SerializedName("datas")
    public T mDatas;

    @SerializedName("count")
    public int mCount;
}
