/*
 * Callbacks around a share: one before it starts, then success, user cancel, or failure with a
 * code and message.
 */
package com.lannovo.alarm.share;

import android.content.Context;

public interface ShareListener {
    void onShareBefore(Context context, SharePlatform pt, ShareContent content);
    void onSuccess(SharePlatform pt);
    void onCancel();
    void onFailure(SharePlatform pt, int errorCode, String errorMessage);
}
