/*
 * Checked exception holding the same code, err, message and raw response as CacheError, which it
 * can wrap by copying each field. For the no-network code it swaps the message for a localized
 * string from the app's resources.
 */
package com.lannovo.alarm.cache.exception;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;

/** java异常. */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	private String err;
	private int errorCode;
	private String errorMessage;
	private String orgResponse;

	/**
	 * errorCode stays 0 and errorMessage stays null here, so getErrorMessage returns null.
	 */
	public CacheException(String detailMessage) {
		super(detailMessage);
	}

	public CacheException(int errorCode, String detailMessage, String orgResponse) {
		super(detailMessage);
		this.errorCode = errorCode;
		// Only code -3 is replaced, and getMessage still returns detailMessage. This relies on the
		// AlarmApplication instance already existing.
		if (errorCode == CacheError.ERROR_CODE_NOT_NETWORK) {
			this.errorMessage = AlarmApplication.getInstance().getString(R.string.network_error);
		} else {
			this.errorMessage = detailMessage;
		}
		this.orgResponse = orgResponse;
	}

	public CacheException(CacheError error) {
		super(error.getMessage());
		this.errorCode = error.getErrorCode();
		this.err = error.getErr();
		this.errorMessage = error.getMessage();
		this.orgResponse = error.getOrgResponse();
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

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "errorCode:" + errorCode + "\nerrorMessage:" + getMessage() + "\norgResponse:" + orgResponse;
	}
}
