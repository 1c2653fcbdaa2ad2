/*
 * Gson model that maps the JSON keys imageSign and ownerUserId onto two public string fields, on
 * top of whatever BaseData carries.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

public class UserPhotoAddResponse extends BaseData {

	private static final long serialVersionUID = 5545782984953424400L;

	@SerializedName("imageSign")
	public String mResourceName;
	
	@SerializedName("ownerUserId")
	public String mUserId;
}
