/*
 * The message record shared by the chat screens and CCPSqliteManager, which copies it field by
 * field to and from the im_message table. The factory methods fill type, state, session and
 * timestamps. The static type tests classify raw type codes, so they also work on values not yet
 * wrapped in a message.
 */
package com.lannovo.alarm.ccp.group.model;

import com.hisun.phone.core.voice.model.im.InstanceMsg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored chat message. Types: 1 text, 2 picture, 3 GIF emoji, 4 voice, 5 truth, 6 dare,
 * 7 blacklist notice, 1000 bet start, 1001 bet selection, 1002 bet choice, 10000 bet result.
 * imState: 0 sending, 1 sent, 2 failed, 3 received or system. readStatus: 1 read, 2 unread (voice
 * not played), 3 bet choice hidden.
 */
public class IMChatMessageDetail extends InstanceMsg {

    /**
     * The parsed form of the user data JSON, which CCPSqliteManager fills lazily. It is transient,
     * so Java serialization skips it.
     */
    public transient CCPUserData mUserData;
    public boolean isChunked;
    public boolean isTimeVisible;
    /**
     * The database _id as a string. It is set on insert and on query and is used for paging and
     * for the _id updates in CCPSqliteManager.
     */
    public String mRowId;

    private String mMessageId;
    private String mSessionId;
    private int mMessageType;
    private String mMessageContent;
    private String mFilePath;
    private String mFileUrl;
    private String mFileExt;
    private String mUserDataJson;
    private String mDateCreated;
    private String mCurDate;
    private int mImState;
    /**
     * Starts as read; only received messages begin unread.
     */
    private int mReadStatus = 1;
    private String mGroupSender;

    /** An own message, not yet sent. */
    public static IMChatMessageDetail getGroupItemMessage(int type, int imState, String sessionId) {
        IMChatMessageDetail detail = new IMChatMessageDetail();
        detail.mMessageType = type;
        detail.mImState = imState;
        detail.mSessionId = sessionId;
        // Both dates get the local time at creation in "yyyy-MM-dd HH:mm:ss". Callers may later
        // replace dateCreated, for example with the send date.
        detail.mCurDate = now();
        detail.mDateCreated = detail.mCurDate;
        return detail;
    }

    /** A received message, unread. */
    public static IMChatMessageDetail getGroupItemMessageReceived(String msgId, int type, String sessionId,
            String sender) {
        // State 3 marks the message as received. Read status 2 makes it count as unseen when
        // CCPSqliteManager.insertIMMessage stores it.
        IMChatMessageDetail detail = getGroupItemMessage(type, 3, sessionId);
        detail.mMessageId = msgId;
        detail.mReadStatus = 2;
        detail.mGroupSender = sender;
        return detail;
    }

    public static boolean isBet(int type) {
        return type == 1000 || type == 1001 || type == 1002 || type == 10000;
    }

    public static boolean isSystemMsg(int type) {
        // Truth, dare, bet start and bet result are system messages; bet selection and bet choice
        // rows are not.
        return type == 5 || type == 6 || type == 1000 || type == 10000;
    }

    public static boolean isFileMsg(int type) {
        return type == 2 || type == 3 || type == 4;
    }

    static String now() {
        // Builds a new formatter on each call. Locale.US keeps the digits ASCII whatever the
        // device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public boolean isImage() {
        return mMessageType == 2 || mMessageType == 3;
    }

    public boolean isTruth() {
        return mMessageType == 5 || mMessageType == 6;
    }

    public boolean isReceiveBet() {
        // Only a choice that came from the peer (state 3) counts.
        return mMessageType == 1002 && mImState == 3;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    public String getMessageContent() {
        return mMessageContent;
    }

    public void setMessageContent(String messageContent) {
        mMessageContent = messageContent;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public String getFileExt() {
        return mFileExt;
    }

    public void setFileExt(String fileExt) {
        mFileExt = fileExt;
    }

    /** The user data as JSON. */
    public String getUserData() {
        return mUserDataJson;
    }

    public void setUserData(String userData) {
        mUserDataJson = userData;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getCurDate() {
        return mCurDate;
    }

    public void setCurDate(String curDate) {
        mCurDate = curDate;
    }

    public int getImState() {
        return mImState;
    }

    public void setImState(int imState) {
        mImState = imState;
    }

    public int getReadStatus() {
        return mReadStatus;
    }

    public void setReadStatus(int readStatus) {
        mReadStatus = readStatus;
    }

    public String getGroupSender() {
        return mGroupSender;
    }

    public void setGroupSender(String groupSender) {
        mGroupSender = groupSender;
    }
}
