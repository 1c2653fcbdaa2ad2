// Stand-in for the Cloopen CCP SDK's IMAttachedMsg: a file (voice, picture) instant message.
package com.hisun.phone.core.voice.model.im;

public class IMAttachedMsg extends InstanceMsg {
    private final String mMsgId;
    private final String mSender;
    private final String mReceiver;
    private final String mFileUrl;
    private final String mExt;
    private final String mUserData;
    private final String mDateCreated;

    public IMAttachedMsg(String msgId, String sender, String receiver, String fileUrl, String ext, String userData,
            String dateCreated) {
        mMsgId = msgId;
        mSender = sender;
        mReceiver = receiver;
        mFileUrl = fileUrl;
        mExt = ext;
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

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getExt() {
        return mExt;
    }

    public String getUserData() {
        return mUserData;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public boolean isChunked() {
        return false;
    }
}
