/*
 * Response whose res key holds a page of items of type T in an ItemListResult.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class ItemList<T> extends Response {

    private static final long serialVersionUID = 1L;

    @SerializedName("res")
    public ItemListResult<T> result;

}
