/*
 * Base for one platform's share action: keeps the Activity it works on, while subclasses decide
 * support and carry out the share.
 */
package com.lannovo.alarm.share;

import android.app.Activity;

public abstract class Executor {
    private Activity mContext;

    public Executor(Activity context) {
        mContext = context;
    }

    public Activity getContext() {
        return mContext;
    }

    /**
     * Do share operation.
     */
    public abstract boolean share(ShareContent content, ShareListener listener);

    public abstract boolean isSupport();
}
