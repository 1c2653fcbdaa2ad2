/*
 * Response that wraps a single result of type T under the JSON key res.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class Item<T> extends Response {

    private static final long serialVersionUID = -3428341171304167071L;

    @SerializedName("res")
    public T result;
}
