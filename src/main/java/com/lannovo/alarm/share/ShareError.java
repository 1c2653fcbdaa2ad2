/*
 * Unchecked share failure type that carries two negative error code constants.
 */
package com.lannovo.alarm.share;

public class ShareError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_UNKNOWN_ERROR = -4;
    public static final int ERROR_CODE_CONTENT_EMPTY = -5;



}
