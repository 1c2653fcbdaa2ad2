// Stand-in for the Cloopen CCP SDK's CCPCall: SDK init and device creation, backed by the chat relay
// of the replacement server (see Device).
package com.hisun.phone.core.voice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class CCPCall {

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    private static boolean sInitialized;
    private static boolean sInitPending;
    /** A shutdown cancels an init still pending. */
    private static int sGeneration;
    private static final Map<String, Device> sDevices = new HashMap<String, Device>();

    private CCPCall() {
    }

    /**
     * Calls onInitialized on the SDK thread. A call until that has returned is ignored, so the
     * service's onCreate and onStartCommand do not init twice.
     */
    public static synchronized void init(Context context, final InitListener listener) {
        if (sInitPending) {
            return;
        }
        sInitPending = true;
        final int generation = sGeneration;
        Device.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CCPCall.class) {
                    if (generation != sGeneration) {
                        return;
                    }
                    sInitialized = true;
                }
                listener.onInitialized();
                synchronized (CCPCall.class) {
                    sInitPending = false;
                }
            }
        }, 0);
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Map keys: ccp_key_ip and ccp_key_port address the relay, ccp_key_sid / ccp_key_pwd sign in.
     * A device created earlier for the same account stops polling. onConnected follows on the SDK
     * thread.
     */
    public static synchronized Device createDevice(DeviceListener listener, Map<String, String> params) {
        Device old = sDevices.remove(params.get("ccp_key_sid"));
        if (old != null) {
            old.close();
        }
        Device device = new Device(listener, params);
        sDevices.put(params.get("ccp_key_sid"), device);
        device.connect();
        return device;
    }

    public static synchronized void shutdown() {
        for (Device device : sDevices.values()) {
            device.close();
        }
        sDevices.clear();
        sInitialized = false;
        sInitPending = false;
        sGeneration++;
    }
}
