/*
 * API host and CDN host names read from the JSON keys host and cdnHost.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class ServerHost {

    @SerializedName("host")
    public String mHost;

    @SerializedName("cdnHost")
    public String mCdnHost;
}
