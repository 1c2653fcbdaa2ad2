/*
 * Unchecked error that carries a numeric error code, a separate err string and the raw response
 * text alongside the message. The constants list the codes it uses, negative ones and 1001 to
 * 1004, and toString prints code, message and response on three lines.
 */
package com.lannovo.alarm.cache.exception;

/** 错误. */
public class CacheError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** 未定义的错误. */
	public static final int ERROR_CODE_ILLEGAL_RESPONSE = -1;
	/** 无法解析响应内容. */
	public static final int ERROR_CODE_UNABLE_PARSE_RESPONSE = -2;
	/** 无网络. */
	public static final int ERROR_CODE_NOT_NETWORK = -3;
	/** 其他未知错误. */
	public static final int ERROR_CODE_UNKNOWN_ERROR = -4;
	/** 系统级错误. */
	public static final int ERROR_CODE_SYSTEM_ERROR = 1001;
	/** 错误的参数. */
	public static final int ERROR_CODE_ILLEGAL_PARAMETER = 1002;
	/** 不存在的接口. */
	public static final int ERROR_CODE_NOT_EXIST_API = 1004;
	/** 验证失败. */
	public static final int ERROR_CODE_AUTH_FAILED = 1003;

	private String err;
	private int errorCode;
	private String orgResponse;

	/**
	 * Leaves errorCode at 0 and err, orgResponse and the message null.
	 */
	public CacheError() {
	}

	public CacheError(String detailMessage) {
		super(detailMessage);
	}

	public CacheError(int errorCode, String err, String detailMessage, String orgResponse) {
		super(detailMessage);
		this.errorCode = errorCode;
		this.err = err;
		this.orgResponse = orgResponse;
	}

	public String getOrgResponse() {
		return orgResponse;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErr() {
		return err;
	}

	@Override
	public String toString() {
		// Only a default branch exists, so every code gives the same text.
		switch (errorCode) {
		default:
			return "errorCode:" + errorCode + "\nerrorMessage:" + getMessage() + "\norgResponse:" + orgResponse;
		}
	}
}
