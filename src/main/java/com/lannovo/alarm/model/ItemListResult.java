/*
 * totalNum is read from count and dataItems from datas. The list is null when the datas key is
 * absent.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ItemListResult<T> implements Serializable {

    private static final long serialVersionUID = 5609443955881731914L;

    @SerializedName("count")
    public int totalNum;

    @SerializedName("datas")
    public List<T> dataItems;
}
