// Stand-in for the Cloopen CCP SDK's CloopenReason: result code of an SDK operation (0 = success).
package com.hisun.phone.core.voice.model;

public class CloopenReason {
    private final int mCode;
    private final String mMessage;

    public CloopenReason(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getReasonCode() {
        return mCode;
    }

    public boolean isError() {
        return mCode != 0;
    }

    public String getMessage() {
        return mMessage;
    }
}
