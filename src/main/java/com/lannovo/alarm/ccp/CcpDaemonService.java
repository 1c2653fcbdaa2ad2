/*
 * Runs a long-lived Android service that sets up the voice and IM SDK for the logged-in account,
 * creates its device, and then handles the SDK's connection, recording, playback and
 * instant-message callbacks. registerCCP starts setup, and the SDK then calls onInitialized, which
 * calls createDevice. When no sub-account is stored, createDevice first fetches one from the
 * server and then re-enters onInitialized. Failures pass through onError, which reports to the
 * pending callback and shuts the SDK down. Incoming messages are parsed and stored through
 * CCPSqliteManager, attachments are queued for download, and showNotification sends broadcasts or
 * posts notifications, while UI events go to CCPHelper's handler through sendTarget. The static
 * mService exposes the running instance, and mCallback holds at most one pending registration
 * callback.
 */
package com.lannovo.alarm.ccp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.group.GroupChatActivity;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.tools.CCPConfig;
import com.lannovo.alarm.ccp.tools.CCPVibrateUtil;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.push.manager.CustomNotifyManager;
import com.lannovo.alarm.util.Base64Utils;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.NetworkUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.UIHelper;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CcpDaemonService extends Service implements CCPCall.InitListener, DeviceListener, OnIMListener {
    public static final String ACTION_CCP_DAEMON = "com.lannovo.alarm.ccp.CCP_DAEMON";
    private static final String TAG = "CcpDaemonService";
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy, so getService returns null
     * whenever no instance is alive.
     */
    private static CcpDaemonService mService;

    /**
     * Filled lazily in onReceiveInstanceMessage from Account and reloaded only while empty; a
     * missing id becomes "" so the equals comparisons against sender and receiver cannot throw.
     */
    private String mVoipId;
    private CCPHelper mCcpHelper;
    /**
     * Stored only when registerCCP really starts SDK setup, and a later such call replaces it;
     * onConnected clears it, while onError and onDisconnect report to it but leave it set.
     */
    private CCPHelper.RegistCallBack mCallback;

    /**
     * Time of the last generic disconnect broadcast, with 0 meaning none sent yet; onDisconnect
     * uses it to throttle those broadcasts.
     */
    private long currentTime = 0;

    /**
     * Start of the current wait loop in sendTarget, reset on each call.
     */
    long sendStartTime = 0;

    @Override
    public void onCreate() {
        Log4Util.d(TAG, "onCreate");
        mService = this;
        super.onCreate();
        mCcpHelper = CCPHelper.getInstance(this);
        // Both onCreate and onStartCommand call registerCCP(null); once the SDK is set up and a
        // device exists, the extra call returns early, so repeated starts do not set the SDK up
        // again.
        registerCCP(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other code reaches the running instance through getService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log4Util.d(TAG, "onStartCommand");
        mService = this;
        mCcpHelper = CCPHelper.getInstance(this);
        registerCCP(null);
        return super.onStartCommand(intent, flags, startId);
    }

    public static CcpDaemonService getService() {
        return mService;
    }

    /**
     * Starts only for a logged-in account. A null context falls back to the application instance.
     */
    public static void launch(Context context) {
        Account account = Account.getInstance(AlarmApplication.getInstance());
        if (account.isLogin()) {
            if (context == null) {
                context = AlarmApplication.getInstance();
            }
            // The explicit class makes the intent target this service, and the action is carried
            // along with it.
            context.startService(new Intent(ACTION_CCP_DAEMON).setClass(context, CcpDaemonService.class));
        }
    }

    /**
     * Unlike launch, this does not check login, so the service can be stopped after logout.
     */
    public static void stop(Context context) {
        if (context == null) {
            context = AlarmApplication.getInstance();
        }
        context.stopService(new Intent(ACTION_CCP_DAEMON).setClass(context, CcpDaemonService.class));
    }

    /**
     * Checks run in a fixed order: the kick-off flag, then login, then an SDK that is already set
     * up. Each early branch answers callBack at once (8193, 8208 or 8192) and does not store it.
     * Only the last branch keeps callBack in mCallback and calls CCPCall.init with this service as
     * listener, after which onInitialized or onError follows.
     */
    public void registerCCP(CCPHelper.RegistCallBack callBack) {
        Log4Util.w(TAG, "registerCCP. callback = " + callBack);
        // onDisconnect writes this flag as true on KICKEDOFF; nothing in this class resets it, so
        // while it stays true registration never starts SDK setup.
        boolean isKickOff = PreferenceManager.getInstance(this).getSharedBoolean("is_kick_off", false);
        if (isKickOff) {
            if (callBack != null) {
                callBack.onRegistResult(8193, "");
            }
        } else if (!Account.getInstance(AlarmApplication.getInstance()).isLogin()) {
            if (callBack != null) {
                callBack.onRegistResult(8208, "");
            }
        } else if (CCPCall.isInitialized() && mCcpHelper.getDevice() != null) {
            Log4Util.w(TAG, "registerCCP. has initialized. return. ");
            if (callBack != null) {
                callBack.onRegistResult(8192, "");
            }
        } else {
            mCallback = callBack;
            Log4Util.init(true);
            CCPCall.init(this, this);
        }
    }

    @Override
    public void onInitialized() {
        Log4Util.d(TAG, "[CCPHelper] onInitialized.");
        try {
            // Any exception from createDevice, including the null-device case, is routed to
            // onError so the pending callback gets 8202 and the SDK is shut down.
            createDevice();
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }
    }

    private void createDevice() throws Exception {
        Log4Util.d(TAG, "[CCPHelper] createDevice.");

        final Account account = Account.getInstance(AlarmApplication.getInstance());
        CreateSubAccount.SubAccount subAccount = account.getSubAccount();

        // Without a stored sub-account there are no credentials for the device, so one is fetched
        // from the server first.
        if (subAccount == null) {
            // 没有子帐号时先向服务器查询, 成功后重新初始化
            Log4Util.d("CCPHelper", "createDevice. 查询子帐号");
            // Request id is -1. The listener re-enters onInitialized only when the response parses
            // to a sub-account with a non-empty voipAccount; any other successful response calls
            // neither onInitialized nor onError.
            CacheManager.getInstance(AlarmApplication.getInstance()).register(-1, ApiRequest.getQuerySubAccountRequest(account.getUid()), new OnCacheListener() {
                @Override
                public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
                    Log4Util.d("onCacheSuccess. response = " + response);
                    CreateSubAccount.SubAccount subAccount = ApiResponse.getCreateSubAccountResponse((String) response);
                    if (subAccount != null && !TextUtils.isEmpty(subAccount.voipAccount)) {
                        // Saving first means the second pass through createDevice finds the
                        // sub-account and takes the device-creation branch instead of querying
                        // again.
                        account.saveSubAccount(subAccount, true);
                        CcpDaemonService.this.onInitialized();
                    }
                }

                @Override
                public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
                    Log4Util.d(TAG, "[CCPHelper] registerCCP init. cache failed. error = " + error.getMessage());
                    CcpDaemonService.this.onError(error);
                }
            });
        } else {
            // The map passed to CCPCall.createDevice holds the server address and port from
            // CCPConfig, the sub-account's VoIP and sub-account credentials, and the app's user
            // agent.
            Map<String, String> map = new HashMap<String, String>();
            map.put("ccp_key_ip", CCPConfig.REST_SERVER_ADDRESS);// SDK本地IP
            map.put("ccp_key_port", CCPConfig.REST_SERVER_PORT); // SDK本地端口port

            map.put("ccp_key_sid", subAccount.voipAccount);
            map.put("ccp_key_pwd", subAccount.voipPwd);
            map.put("ccp_key_subid", subAccount.subAccountSid);
            map.put("ccp_key_subpwd", subAccount.subToken);
            map.put("ccp_key_useragent", AlarmApplication.getInstance().getUser_Agent());

            mCcpHelper.setDevice(CCPCall.createDevice(this, map));
            if (mCcpHelper.getDevice() != null) {
                // Registers this service for IM callbacks such as onReceiveInstanceMessage and
                // onDownloadAttached.
                mCcpHelper.getDevice().setOnIMListener(this);
            } else {
                // A null device ends this attempt; onInitialized reports it through onError.
                throw new Exception("createDevice returned null");
            }
            Log4Util.d(CcpDaemonService.TAG, "[onInitialized] sdk init success. done");
        }
    }

    @Override
    public void onError(Exception exception) {
        // Called by the SDK when setup fails and by this class when createDevice or the
        // sub-account query fails.
        Log4Util.d(CcpDaemonService.TAG, "[onError] SDK init error , " + exception.getMessage());
        if (mCallback != null) {
            // mCallback is not cleared here, so a later connect or disconnect event still reaches
            // the same callback.
            mCallback.onRegistResult(8202, AlarmApplication.getInstance().getString(R.string.ccp_call_server_failed));
        }
        CCPCall.shutdown();
    }

    @Override
    public void onConnected() {
        Log4Util.d(CcpDaemonService.TAG, "[VoiceHelper - onConnected]Connected on the cloud communication platform success..");
        // A waiting registration gets the connect result once and is then cleared; with none
        // waiting, a broadcast tells the rest of the app instead.
        if (mCallback != null) {
            mCallback.onRegistResult(8192, "Connected on the cloud communication platform success");
            mCallback = null;
        } else {
            sendBroadcast(new Intent("com.voice.demo.INTENT_CONNECT_CCP"));
        }
    }

    /**
     * SDK断开通知事件
     */
    @Override
    public void onDisconnect(Reason reason) {
        Log4Util.d("cccccccc. onDisconnect. reason = " + reason + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "onDisconnect. reason = " + reason);
        // A pending callback takes precedence: it gets 8193 with the reason text, and the
        // kick-off, proxy and broadcast handling below is skipped.
        if (mCallback != null) {
            mCallback.onRegistResult(8193, reason.toString());
        } else if (reason == Reason.KICKEDOFF) {// 账号在另一地点登录
            Log4Util.d(CcpDaemonService.TAG, "Login account in other places.");
            // Persisting the flag makes every later registerCCP answer 8193 without starting SDK
            // setup.
            PreferenceManager.getInstance(this).putSharedBoolean("is_kick_off", true);
            sendBroadcast(new Intent("com.voice.demo.INTENT_KICKEDOFF"));
        } else if (reason == Reason.INVALIDPROXY) {
            Log4Util.d(CcpDaemonService.TAG, reason.getValue());
            sendBroadcast(new Intent("com.voice.demo.INTENT_INVALIDPROXY"));
        } else {
            // Throttles the generic broadcast to one per 300000 ms. Example: disconnects at T, T+3
            // min and T+5 min 1 s broadcast at T and at T+5 min 1 s, because the second is only
            // 180000 ms after T and the third is 301000 ms after it.
            if (currentTime == 0 || System.currentTimeMillis() - currentTime > 5 * 60 * 1000) { // 每隔5分钟最多只发一次断开广播
                sendBroadcast(new Intent("com.voice.demo.INTENT_DISCONNECT_CCP"));
                currentTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 本地防火墙网络已开通通知事件
     */
    @Override
    public void onFirewallPolicyEnabled() {
        Log4Util.d("cccccccc. onFirewallPolicyEnabled. , time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "onFirewallPolicyEnabled.");
        // p2p
        Intent eventNotificationP2PEnabled = new Intent("com.voice.demo.INTENT_P2P_ENABLED");
        sendBroadcast(eventNotificationP2PEnabled);
    }

    /**
     * SDK通讯事件通知
     */
    @Override
    public void onReceiveEvents(CCPEvents events) {
        Log4Util.d(CcpDaemonService.TAG, "onReceiveEvents. events , " + events);
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onReceiveEvents. events , " + events.name() + ", time = " + System.currentTimeMillis());
        // Only SYSCallComing is acted on; every other event is only logged.
        switch (events) {
            case SYSCallComing: // 系统回调事件，在onPause状态下设备接收到来电处理事件.
            {
                Bundle bundle = new Bundle();
                // Posts what=8332 with an empty bundle to CCPHelper's handler.
                sendTarget(8332, bundle);
            }
            break;
        }
    }

    @Override
    public void onFinishedPlaying() {
        Log4Util.d(CcpDaemonService.TAG, "[onFinishedPlaying ] MediaPlayManager play is stop ..");
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onFinishedPlaying. , time = " + System.currentTimeMillis());
        Bundle bundle = new Bundle();
        // Playback end goes out both as handler message 8236 and as a broadcast.
        sendTarget(8236, bundle);
        sendBroadcast(new Intent("com.voice.demo.INTENT_VOICE_PALY_COMPLETE"));
    }

    @Override
    public void onRecordingAmplitude(double amplitude) {
        Log4Util.d(CcpDaemonService.TAG, "onRecordingAmplitude. amplitude , " + amplitude);
        Bundle bundle = new Bundle();
        // The amplitude travels in the bundle as a double under this key, with handler code 8221.
        bundle.putDouble("com.ccp.phone.amplitude", amplitude);
        sendTarget(8221, bundle);
    }

    @Override
    public void onRecordingTimeOut(long mills) {
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onRecordingTimeOut. mills , " + mills + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "onRecordingTimeOut. mills , " + mills);
        Bundle bundle = new Bundle();
        bundle.putLong("mills", mills);
        sendTarget(8234, bundle);
    }

    /**
     * 发送消息回调事件
     */
    @Override
    public void onSendInstanceMessage(CloopenReason reason, InstanceMsg data) {
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onSendInstanceMessage. reason = " + reason.getReasonCode() + ", data = " + data + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "[onSendInstanceMessage ] on send Instance Message that reason .. " + reason);
        // A nonzero reason code shows a failure toast, but handling continues, so the failed
        // message is still forwarded below.
        if (reason.getReasonCode() != 0) {
            UIHelper.shortToast(this, R.string.send_failed);
        }
        // Because && binds tighter than ||, this returns for null data or for a text message
        // without a creation date; attachment messages go on.
        if (data == null || data instanceof IMTextMsg && TextUtils.isEmpty(((IMTextMsg) data).getDateCreated())) {
            return;
        }
        if (data instanceof IMTextMsg) {
            IMTextMsg txt = (IMTextMsg) data;
            String strUserData = txt.getUserData();
            if (!TextUtils.isEmpty(strUserData)) {
                CCPUserData user = GsonUtil.fromJson(strUserData, CCPUserData.class);
                // A sent text whose user data has type 7 is deleted from the local store and not
                // forwarded to the handler.
                if (user != null && user.type == 7) {
                    try {
                        CCPSqliteManager.getInstance().deleteIMMessageByMessageId(txt.getMsgId());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("com.ccp.phone.reason", reason.getReasonCode());
        bundle.putSerializable("com.ccp.phone.mediamsg", data);
        // All other sent messages reach the handler as what=8330 with the reason code and the
        // message.
        sendTarget(8330, bundle);
    }

    /**
     * 附件下载回调事件
     */
    @Override
    public void onDownloadAttached(CloopenReason reason, String fileName) {
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onDownloadAttached. reason = " + reason.getReasonCode() + ", file name = " + fileName + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "[onDownloadAttachmentFiles ]  reason " + reason.getReasonCode() + " , fileName= " + fileName);
        // Error reasons show a toast unless showToastMessage silences their code.
        showToastMessage(reason);
        // onReceiveInstanceMessage puts entries here keyed by the attachment's local path; a null
        // result skips storing and confirming.
        IMChatMessageDetail rMediaInfo = (IMChatMessageDetail) AlarmApplication.getInstance().getMediaData(fileName);
        try {
            if (!reason.isError()) {// 成功
                if (rMediaInfo != null) {
                    String[] msgid = new String[1];
                    msgid[0] = rMediaInfo.getMessageId();
                    CCPSqliteManager manager = CCPSqliteManager.getInstance();
                    // Writes the detail again after a successful download; it was first stored
                    // when the message arrived.
                    manager.insertIMMessage(rMediaInfo);
                    if (mCcpHelper.getDevice() != null) {
                        // Confirms the message id to the SDK; without a device, registration is
                        // retried instead and this message is not confirmed.
                        mCcpHelper.getDevice().confirmIntanceMessage(msgid);
                    } else {
                        registerCCP(null);
                    }

                    showNotification(rMediaInfo);
                }
            } else if (rMediaInfo != null && NetworkUtil.isNetworkAvailable(this)) {
                // 下载错误还要根据类型来校对错误码，是下载文件的时候网络出错，还是协议错误
            }
            // The cached detail is removed after both success and failure, unless an earlier step
            // threw.
            AlarmApplication.getInstance().removeMediaData(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IM消息收发通知
     */
    @Override
    public void onReceiveInstanceMessage(InstanceMsg msg) {
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onReceiveInstanceMessage. msg = " + msg + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "[onReceiveInstanceMessage ] " + msg);
        if (msg == null) {
            return;
        }

        // Loads the user's VoIP id once, on the first message that arrives while it is still
        // empty.
        if (TextUtils.isEmpty(mVoipId)) {
            mVoipId = Account.getInstance(AlarmApplication.getInstance()).getVoipId();
            if (mVoipId == null) {
                mVoipId = "";
            }
        }

        // Instance messages of other types are ignored.
        if (msg instanceof IMAttachedMsg || msg instanceof IMTextMsg) {
            /**
             * 附件消息（语音、图片）
             */
            if (msg instanceof IMAttachedMsg) {
                IMAttachedMsg aMsg = (IMAttachedMsg) msg;
                String sender = aMsg.getSender();
                String receiver = aMsg.getReceiver();
                // An attachment without a receiver is dropped before anything is stored.
                if (TextUtils.isEmpty(receiver)) {
                    return;
                }
                String sessionID;
                // The session is the other party: when this user is the receiver it is the sender,
                // otherwise it is the receiver, for example a group id.
                if (mVoipId.equals(receiver)) {
                    sessionID = sender;
                } else {
                    sessionID = receiver;
                }
                // The name is cut from after the 9-character "fileName=" marker, so a URL ending
                // "?fileName=a1.amr" yields "a1.amr".
                int index = aMsg.getFileUrl().indexOf("fileName=");
                String msgContent = aMsg.getFileUrl().substring(index + 9, aMsg.getFileUrl().length());
                IMChatMessageDetail detail;
                // An "amr" extension becomes type 4 with no content; any other extension becomes
                // type 2 with the file name as content.
                if ("amr".equals(aMsg.getExt())) {
                    detail = IMChatMessageDetail.getGroupItemMessageReceived(aMsg.getMsgId(), 4, sessionID, sender);
                } else {
                    detail = IMChatMessageDetail.getGroupItemMessageReceived(aMsg.getMsgId(), 2, sessionID, sender);
                    detail.setMessageContent(msgContent);
                }
                detail.setFileExt(aMsg.getExt());
                detail.setFileUrl(aMsg.getFileUrl());
                String fileName = aMsg.getFileUrl().substring(index + 9, aMsg.getFileUrl().length());
                // Rejecting names that contain separators or dot parts keeps the file inside the
                // store folder chosen below.
                if (!isPlainFileName(fileName)) {
                    Log4Util.d(CcpDaemonService.TAG, "[onReceiveInstanceMessage ] invalid attachment file name: " + fileName);
                    return;
                }

                // 语音和图片存放在不同目录
                File file;
                // The folder is chosen from the type set above, before user data may overwrite the
                // message type at the next step.
                if (detail.getMessageType() == 4) {
                    file = new File(AlarmApplication.getInstance().getVoiceStore(0), fileName);
                } else {
                    file = new File(AlarmApplication.getInstance().getVoiceStore(1), fileName);
                }
                String localPath = file.getAbsolutePath();
                detail.setFilePath(localPath);

                String strUserData = aMsg.getUserData();
                if (!TextUtils.isEmpty(strUserData)) {
                    CCPUserData userData = GsonUtil.fromJson(strUserData, CCPUserData.class);
                    if (userData != null) {
                        detail.mUserData = userData;
                        detail.setMessageType(userData.type);
                    }
                }

                detail.setUserData(strUserData);
                detail.setDateCreated(aMsg.getDateCreated());
                detail.isChunked = aMsg.isChunked();
                // Cached before the download starts, so onDownloadAttached can find the detail by
                // this path.
                AlarmApplication.getInstance().putMediaData(localPath, detail);
                try {
                    CCPSqliteManager manager = CCPSqliteManager.getInstance();
                    manager.insertIMMessage(detail);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ArrayList<DownloadInfo> dLoadList = new ArrayList<DownloadInfo>();
                dLoadList.add(new DownloadInfo(aMsg.getFileUrl(), localPath, aMsg.isChunked()));
                // Without a device, registration is retried and the download for this message is
                // not queued.
                if (mCcpHelper.getDevice() != null) {
                    Log4Util.d(CcpDaemonService.TAG, "cccccccc. onReceiveInstanceMessage. 去下载语音 , url = " + aMsg.getFileUrl() + ", time = " + System.currentTimeMillis());
                    mCcpHelper.getDevice().downloadAttached(dLoadList);
                } else {
                    registerCCP(null);
                }
            }
            /**
             * 文本消息
             */
            else if (msg instanceof IMTextMsg) {
                IMTextMsg aMsg = (IMTextMsg) msg;
                String sender = aMsg.getSender();
                String msgContent = aMsg.getMessage();
                String receiver = aMsg.getReceiver();

                // Text messages sent from this user's own VoIP id are dropped.
                if (mVoipId.equals(sender)) { // 忽略自己发送的消息
                    return;
                }
                String sessionID;
                if (mVoipId.equals(receiver)) {
                    sessionID = sender;
                } else {
                    sessionID = receiver;
                }
                IMChatMessageDetail detail = IMChatMessageDetail.getGroupItemMessageReceived(aMsg.getMsgId(), 1, sessionID, sender);
                String strUserData = aMsg.getUserData();

                // 业务层处理
                if (!TextUtils.isEmpty(strUserData)) {
                    CCPUserData userData = GsonUtil.fromJson(strUserData, CCPUserData.class);
                    if (userData != null) {
                        detail.setMessageType(userData.type);
                        detail.mUserData = userData;
                        if (userData.type == 7) {
                            // Only the receiver acts on type-7 notices: the Base64-decoded content
                            // is matched against the two notice strings to update
                            // CcpChatController's blacklist state.
                            if (mVoipId.equals(receiver)) { // 只有接受者处理黑名单通知
                                userData.hide = true; // 隐藏这条消息
                                String decode = new String(Base64Utils.decode(msgContent));
                                if ("msg_notice_add_black".equals(decode)) {
                                    CcpChatController.setInBlack(false);
                                } else if ("msg_notice_remove_black".equals(decode)) {
                                    CcpChatController.removeBlack(false);
                                }
                            }
                        }
                    }
                }
                // A message whose type ends up as 7 is neither stored nor notified here; any other
                // message gets its decoded content and is stored by showNotification.
                if (detail.getMessageType() != 7) {// 如果是隐藏消息,不显示通知
                    detail.setMessageContent(new String(Base64Utils.decode(msgContent)));
                    detail.setDateCreated(aMsg.getDateCreated());
                    detail.setUserData(strUserData);
                    showNotification(detail);
                }
            }
        }
    }

    /**
     * Rejects empty names, "." and "..", and names holding '/', '\\' or NUL; for example
     * "../x.amr" fails and "a1.amr" passes.
     */
    private static boolean isPlainFileName(String fileName) {
        return !TextUtils.isEmpty(fileName)
                && !".".equals(fileName)
                && !"..".equals(fileName)
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && fileName.indexOf('\0') < 0;
    }

    /**
     * Does nothing, not even storing, unless the detail has a session id; otherwise it vibrates,
     * stores the detail, and then either broadcasts or notifies.
     */
    private void showNotification(IMChatMessageDetail detail) {
        if (detail != null && !TextUtils.isEmpty(detail.getSessionId())) {
            CCPVibrateUtil.getInstace().doVibrate();
            // Reads a foreground flag and the current chat VoIP id from shared preferences to
            // decide where the message should surface.
            boolean isForeground = PreferenceManager.getInstance(this).getSharedBoolean("key_chat_activity_foreground", false);
            String mSenderNumber = PreferenceManager.getInstance(this).getSharedString("key_chat_current_voipid", "");
            Intent intent = new Intent("com.voice.demo.INTENT_IM_RECIVE");
            intent.putExtra("groupId", detail.getSessionId());
            boolean isBet = IMChatMessageDetail.isBet(detail.getMessageType());
            if (isBet) {
                intent.putExtra("message", detail.getMessageId());
                // Both changes are made before the insert below, so the stored row keeps the state
                // set to 1 or the hidden flag.
                if (detail.getMessageType() == 1001) {
                    // 接收到type为1001的消息，更新本地数据库的投注状态为1
                    detail.setImState(1);
                } else if (detail.isReceiveBet()) {
                    // 隐藏接收的下注消息
                    detail.mUserData.hide = true;
                }
            }

            try {
                CCPSqliteManager manager = CCPSqliteManager.getInstance();
                manager.insertIMMessage(detail);
            } catch (SQLException e) {
                e.printStackTrace();
                // When storing fails, no broadcast or notification is sent.
                return;
            }

            // When the foreground flag is set and the stored VoIP id matches this session or is
            // empty, only the broadcast is sent.
            if (isForeground && (detail.getSessionId().equals(mSenderNumber) || TextUtils.isEmpty(mSenderNumber))) {
                sendBroadcast(intent);
            } else {
                // Otherwise bet messages are still broadcast, marked with justBet.
                if (isBet) { // 如果是下注的消息,刷新投注
                    intent.putExtra("justBet", true);
                    sendBroadcast(intent);
                }
                if (!isForeground) {
                    // The new-message tip is sent only when the foreground flag is false.
                    MessageTipHelper.sendBroadcast("cxwx.action.SHOW_NEW_TIP", "message", 1);
                }
                // A notification is posted only when message push is enabled; tapping it opens
                // GroupChatActivity with a User built from the message's user data and session id.
                if (Settings.getInstance(this).isEnableMessagePush()) {
                    Intent intent1 = new Intent(this, GroupChatActivity.class);
                    User targerUser = new User();
                    targerUser.mUserId = detail.mUserData.uid;
                    targerUser.mNickName = detail.mUserData.name;
                    targerUser.mHeadImageName = detail.mUserData.head;
                    targerUser.mSubAccount = new CreateSubAccount.SubAccount();
                    targerUser.mSubAccount.voipAccount = detail.getSessionId();
                    intent1.putExtra("target_user", targerUser);
                    CustomNotifyManager.showNotification(this, detail.mUserData.name, getString(R.string.received_new_msg), intent1);
                }
            }
        }
    }

    /**
     * 发送消息确认
     */
    @Override
    public void onConfirmIntanceMessage(CloopenReason reason) {
        Log4Util.d(CcpDaemonService.TAG, "cccccccc. onConfirmIntanceMessage. reason = " + reason.getReasonCode() + ", time = " + System.currentTimeMillis());
        Log4Util.d(CcpDaemonService.TAG, "onConfirmIntanceMessage. reason , " + reason);
        showToastMessage(reason);
    }

    /**
     * Codes 230007, 170016 and 170017 are silenced, and reasons that are not errors never show a
     * toast.
     */
    public void showToastMessage(CloopenReason reason) {
        if (reason != null && reason.isError()) {
            switch (reason.getReasonCode()) {
                case 230007:
                    break;
                case 170017:
                case 170016:
                    break;
                default:
                    Toast.makeText(this, reason.getMessage(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Waits on the calling thread while CCPHelper has no handler, checking every 80 ms for up to
     * 3200 ms, which is about 40 checks; interrupts are ignored.
     */
    private void sendTarget(int what, Object obj) {
        sendStartTime = System.currentTimeMillis();
        // activity不活跃时handler暂时为空，最多等待一段时间
        while (CCPHelper.getInstance().getHandler() == null) {
            if (System.currentTimeMillis() - sendStartTime < 3200L) {
                Log4Util.d(TAG, "[VoiceHelper] handler is null, activity maybe destory, wait...");
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }

        // If the handler is still missing after the wait, the event is dropped after logging.
        if (CCPHelper.getInstance().getHandler() == null) {// 表示activity不是活跃的
            Log4Util.d(TAG, "[VoiceHelper] handler is null, need adapter it.");
        } else {
            // Message.obtain binds the handler as target, so sendToTarget posts it to that
            // handler.
            Message msg = Message.obtain(CCPHelper.getInstance().getHandler());
            msg.what = what;
            msg.obj = obj;
            msg.sendToTarget();
        }
    }

    @Override
    public void onDestroy() {
        Log4Util.d(TAG, "onDestroy. ccp守护进程被杀死，自动重启");
        // Clearing the static reference makes getService return null once this instance is gone.
        mService = null;
        super.onDestroy();
    }
}
