/*
 * Photo owned by a user, holding the owner id and the image resource name. The two int constants
 * tag a photo as an album image or an avatar.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class UserPhoto extends BaseData {

    private static final long serialVersionUID = -4414182031644921010L;

    public static final int IMAGE_TYPE_IMAGE = 1; // 相册照片
    public static final int IMAGE_TYPE_HEAD = 2; // 头像照片

    @SerializedName("ownerUserId")
    public String mUserId;

    @SerializedName("imageSign")
    public String mImageResourceName;

}
