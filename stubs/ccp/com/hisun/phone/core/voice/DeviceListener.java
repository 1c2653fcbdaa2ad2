// Stand-in for the Cloopen CCP SDK's DeviceListener: connection, voice and event callbacks.
package com.hisun.phone.core.voice;

public interface DeviceListener {

    enum Reason {
        UNKNOWN("unknown"), KICKEDOFF("kicked off"), INVALIDPROXY("invalid proxy"), NETWORK("network error");

        private final String mValue;

        Reason(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    enum CCPEvents {
        SYSCallComing
    }

    void onConnected();

    void onDisconnect(Reason reason);

    void onFirewallPolicyEnabled();

    void onReceiveEvents(CCPEvents events);

    void onFinishedPlaying();

    void onRecordingAmplitude(double amplitude);

    void onRecordingTimeOut(long mills);
}
