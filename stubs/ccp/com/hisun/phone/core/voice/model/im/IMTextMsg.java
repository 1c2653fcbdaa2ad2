// Stand-in for the Cloopen CCP SDK's IMTextMsg: a text instant message.
package com.hisun.phone.core.voice.model.im;

public class IMTextMsg extends InstanceMsg {
    private final String mMsgId;
    private final String mSender;
    private final String mReceiver;
    private final String mMessage;
    private final String mUserData;
    private final String mDateCreated;

    public IMTextMsg(String msgId, String sender, String receiver, String message, String userData, String dateCreated) {
        mMsgId = msgId;
        mSender = sender;
        mReceiver = receiver;
        mMessage = message;
        mUserData = userData;
        mDateCreated = dateCreated;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public String getSender() {
        return mSender;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUserData() {
        return mUserData;
    }

    public String getDateCreated() {
        return mDateCreated;
    }
}
