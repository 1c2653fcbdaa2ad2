/*
 * Home-screen banner entry from Gson: a numeric id, a title, an image resource name from imgSign,
 * and a link.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HomeBanner implements Serializable {

    @SerializedName("id")
    public long mId;
    
    @SerializedName("title")
    public String mTitle;

    @SerializedName("imgSign")
    public String mImageName;

    @SerializedName("link")
    public String mUrl;
}
