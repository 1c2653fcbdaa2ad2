/*
 * Reply to a media upload: the stored media name from mediaSign and a cover image name from
 * coverImageSign.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaUploadResponse implements Serializable {

    private static final long serialVersionUID = -7175333693120436531L;

    @SerializedName("mediaSign")
    public String mResourceName;

    @SerializedName("coverImageSign")
    public String mCoverImageName;
}
