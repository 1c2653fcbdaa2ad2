/*
 * Reply to an image upload, holding only the resource name sent under the JSON key sign.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageUploadResponse implements Serializable {

    private static final long serialVersionUID = -9217991457935126L;

    @SerializedName("sign")
    public String mResourceName;
}
