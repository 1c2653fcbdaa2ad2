/*
 * Generic Gson model that reads the JSON value under the key res into a list of T, on top of the
 * fields of Response.
 */
package com.lannovo.alarm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserPhotoItemList<T> extends Response {
	private static final long serialVersionUID = 1L;
	
	@SerializedName("res")
	public List<T> result;
							
}
