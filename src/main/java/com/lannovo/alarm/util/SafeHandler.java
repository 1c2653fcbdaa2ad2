/*
 * Gates every dispatch on a flag that destroy() sets, so messages and callbacks delivered after it
 * are ignored. The flag is volatile so that destroy() called on another thread is seen by the
 * looper's thread.
 */
package com.lannovo.alarm.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that can be switched off: after destroy() pending messages are dropped and nothing more
 * is handled.
 */
public class SafeHandler extends Handler {

    private volatile boolean mDestroyed;

    public SafeHandler() {
        super();
    }

    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (!mDestroyed) {
            super.dispatchMessage(msg);
        }
    }

    public void destroy() {
        mDestroyed = true;
        // Null removes every pending callback and message of this handler. Posting still works, so
        // the flag is what drops anything posted later.
        removeCallbacksAndMessages(null);
    }
}
