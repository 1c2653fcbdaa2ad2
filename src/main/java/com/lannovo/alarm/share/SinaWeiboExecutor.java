/*
 * Sharing always fails: share reports ERROR_CODE_UNKNOWN_ERROR to the listener and returns false,
 * and isSupport returns false.
 */
package com.lannovo.alarm.share;

import android.app.Activity;

/**
 * The app carries no Weibo SDK, so this platform cannot share.
 */
public class SinaWeiboExecutor extends Executor {

    public SinaWeiboExecutor(Activity context) {
        super(context);
    }

    @Override
    public boolean share(ShareContent content, ShareListener listener) {
        // A null listener is allowed; the call then only returns false.
        if (listener != null) {
            listener.onFailure(SharePlatform.SinaWeibo, ShareError.ERROR_CODE_UNKNOWN_ERROR, null);
        }
        return false;
    }

    @Override
    public boolean isSupport() {
        return false;
    }
}
