/*
 * Gson-mapped reply carrying an error code under "err" and an untyped payload under "res", with
 * "OK" as the success constant.
 */
package com.lannovo.alarm.ccp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {
	private static final long serialVersionUID = -854430418010090632L;
	@SerializedName("err")
	public String errorCode;
	@SerializedName("res")
	public Object res;
	public static final String STATUS_SUCCESS = "OK";
}
