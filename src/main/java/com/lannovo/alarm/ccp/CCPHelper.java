/*
 * Keeps one process-wide instance, created lazily on first call under the class lock, through
 * which screens share a Device and a Handler. Both stay null until someone sets them, and each new
 * set replaces the old value.
 */
package com.lannovo.alarm.ccp;

import android.content.Context;
import android.os.Handler;

import com.hisun.phone.core.voice.Device;

/**
 * Holds the CCP device and the handler of the chat screen that receives the SDK callbacks.
 */
public final class CCPHelper {

    private static CCPHelper sInstance;

    private Device mDevice;
    private Handler mHandler;

    /**
     * Registration results: 8192 connected, 8193 kicked off or disconnected, 8202 init failed,
     * 8208 not logged in.
     */
    public interface RegistCallBack {
        void onRegistResult(int reason, String msg);
    }

    private CCPHelper() {
    }

    public static synchronized CCPHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CCPHelper();
        }
        return sInstance;
    }

    public static CCPHelper getInstance(Context context) {
        // The context is ignored; this returns the same instance as getInstance().
        return getInstance();
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
