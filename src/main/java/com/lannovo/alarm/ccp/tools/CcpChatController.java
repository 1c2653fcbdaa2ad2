/*
 * Opens a chat with another user after making sure the user is logged in, the cloud-communication
 * service is registered, and the server has answered a permission check. toChatWith checks the
 * target, then goes through login or registerCCP when needed; both paths end by sending the
 * check-auth request, whose result arrives in mListener. Blacklist state is a status code and a
 * tip kept in static fields and mirrored in preferences under "ccp_chat_status" and
 * "ccp_chat_status_tip". initBlackStatus reloads that state, setInBlack and removeBlack change it,
 * and isInBlack reads it.
 */
package com.lannovo.alarm.ccp.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.CCPHelper;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.group.GroupChatActivity;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.UIHelper;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.util.Log4Util;

/**
 * 管理云通讯带黑名单的聊天功能。
 */
public final class CcpChatController {

    /**
     * Used both to register the check-auth request and to pick its result out of mListener's
     * callbacks.
     */
    private static final int REQUEST_ID_CHECK_AUTH = 51;
    /**
     * Holds the server's error code for the current chat, or "" when chatting is allowed;
     * isInBlack compares it against the blacklist codes.
     */
    public static String mChatStatus;
    public static String mErrorTip;

    /**
     * These statics carry one pending chat across the asynchronous steps, so a new toChatWith call
     * replaces the previous target and context.
     */
    private static Dialog mLoadingDialog;
    private static User mTargetUser;
    private static Context mContext;

    private CcpChatController() { }

    /**
     * Validates the target user, then takes the first step still missing: login, registration, or
     * the check-auth request.
     */
    public static void toChatWith(final Context context, User user) {
        Log4Util.d("CcpChatController", "toChatWith. user = " + user);
        PreferenceManager.getInstance(context).removeShare("is_kick_off");
        mTargetUser = user;
        // A null context falls back to the application context, which is why startChatActivity
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (context == null) {
            mContext = AlarmApplication.getInstance();
        } else {
            mContext = context;
        }
        // A chat needs both the target's user id and its voip account; without them the user sees
        // a toast and nothing else happens.
        if (mTargetUser == null || TextUtils.isEmpty(mTargetUser.mUserId) 
                || mTargetUser.mSubAccount == null
                || TextUtils.isEmpty(mTargetUser.mSubAccount.voipAccount)) {
            GlobalUtil.showToastShort(mContext, mContext.getString(R.string.start_chat_failed));
            return;
        }

        // On a successful login this only starts registration, and registration's callback goes on
        // to the check-auth request.
        if (!Account.getInstance(context).isLogin()) {
            Log4Util.d("CcpChatController", "toChatWith. 未登录");
            LoginActivity.launch(mContext, new Account.LoginCallback() {
                @Override
                public void onLoginSuccess(RegisterResponse response) {
                    Log4Util.d("CcpChatController", "toChatWith. "
                            + "未登录时发起聊天，登陆成功，注册云通讯服务");
                    registerCCP(context);
                    UIHelper.longToast(
                            AlarmApplication.getInstance(), 
                            R.string.registering_ccp_service);
                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {
                    UIHelper.shortToast(context, R.string.login_toast_login_failure);
                }
            });
            return;
        }
        
        // With no device or an uninitialised SDK, the service is registered first and the
        // check-auth request is sent from its callback instead of here.
        if (CCPHelper.getInstance().getDevice() == null
                || !CCPCall.isInitialized()) {
            Log4Util.d("CcpChatController", "toChatWith. 已登录，未注册运通讯");
            registerCCP(context);
            UIHelper.longToast(AlarmApplication.getInstance(), R.string.registering_ccp_service);
            return;
        }

        Log4Util.d("CcpChatController", "toChatWith. 已登录，已注册运通讯");
        // The dialog stays up until mListener or a failed registration dismisses it.
        mLoadingDialog = DialogHelper.getLoadingDialog(context);
        mLoadingDialog.show();

        CacheManager.getInstance(mContext).register(REQUEST_ID_CHECK_AUTH, 
                ApiRequest.getCheckAuthRequest(
                        Account.getInstance(mContext).getUid(), mTargetUser.mUserId)
                , mListener);
    }

    /**
     * Handles the check-auth result for both entry paths and clears the pending target once that
     * result is handled.
     */
    private static OnCacheListener mListener = new OnCacheListener() {
        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
            Log4Util.d("CcpChatController", "onCacheFailed. error = " + error.getMessage());
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            if (requestId == REQUEST_ID_CHECK_AUTH) {
                // When the server returns an error code, such as a blacklist code, the chat still
                // opens, and the code and tip are stored first; when there is no code, only a
                // toast is shown.
                if (!TextUtils.isEmpty(error.getErr())) {
                    mChatStatus = error.getErr();
                    // An empty server message falls back to the generic start_chat_failed text.
                    mErrorTip = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : mContext.getString(R.string.start_chat_failed);
                    PreferenceManager.getInstance(AlarmApplication.getInstance())
                        .putSharedString("ccp_chat_status", mChatStatus);
                    PreferenceManager.getInstance(AlarmApplication.getInstance())
                        .putSharedString("ccp_chat_status_tip", mErrorTip);
                    startChatActivity();
                } else {
                    GlobalUtil.showToastShort(mContext, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : mContext.getString(R.string.start_chat_failed));
                }
                // These are cleared only after startChatActivity, which still reads both of them.
                mContext = null;
                mTargetUser = null;
            }
        }

        @Override
        public void onCacheSuccess(int requestId, 
                RequestInfo requestInfo, Object response) {
            Log4Util.d("CcpChatController", "onCacheSuccess. response = " + response);
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            if (requestId == REQUEST_ID_CHECK_AUTH) {
                // A successful check clears any stored blacklist state, so isInBlack returns false
                // afterwards.
                mChatStatus = "";
                mErrorTip = "";
                PreferenceManager.getInstance(AlarmApplication.getInstance())
                    .removeShare("ccp_chat_status");
                PreferenceManager.getInstance(AlarmApplication.getInstance())
                    .removeShare("ccp_chat_status_tip");
                startChatActivity();
                mContext = null;
                mTargetUser = null;
            }
        }
    };

    /**
     * Any dialog already showing is dismissed first, so that two loading dialogs are not stacked.
     */
    private static void registerCCP(final Context context) {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        final CcpDaemonService daemonService = CcpDaemonService.getService();
        if (daemonService != null) {
            mLoadingDialog = DialogHelper.getLoadingDialog(context);
            mLoadingDialog.show();
            daemonService.registerCCP(new CCPHelper.RegistCallBack() {
                @Override
                public void onRegistResult(int reason, String errorMsg) {
                    // 8192: registration succeeded
                    if (reason == 8192) {
                        // Reason 8192 sends the same check-auth request as toChatWith, and the
                        // loading dialog stays up until mListener answers.
                        CacheManager.getInstance(mContext).register(REQUEST_ID_CHECK_AUTH, 
                                ApiRequest.getCheckAuthRequest(
                                        Account.getInstance(mContext).getUid(), mTargetUser.mUserId)
                                , mListener);
                    } else {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                        UIHelper.shortToast(context, errorMsg);
                    }
                }
            });
        } else {
            // When no service instance exists, the service is only launched, and no chat is
            // started by this call.
            CcpDaemonService.launch(context);
        }
    }

    /**
     * Requires mContext and mTargetUser to be set, and passes the target to GroupChatActivity
     * under "target_user".
     */
    private static void startChatActivity() {
        Intent intent = new Intent(mContext, GroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("target_user", mTargetUser);
        mContext.startActivity(intent);
    }

    /**
     * Restores the status from preferences, with "" as the default, so isInBlack gives false when
     * nothing was stored.
     */
    public static void initBlackStatus() {
        mChatStatus = PreferenceManager.getInstance(AlarmApplication.getInstance())
                .getSharedString("ccp_chat_status", "");
        mErrorTip = PreferenceManager.getInstance(AlarmApplication.getInstance())
                .getSharedString("ccp_chat_status_tip", "");
    }

    /**
     * true stores "err.letter.blackBlock" with the in_your_black_list tip; false stores
     * "err.letter.blackBlocked" with in_its_black_list; both are persisted.
     */
    public static void setInBlack(boolean inYourBlacklist) {
        mChatStatus = inYourBlacklist ? "err.letter.blackBlock" : "err.letter.blackBlocked";
        mErrorTip = AlarmApplication.getInstance().getString(inYourBlacklist ? R.string.in_your_black_list : R.string.in_its_black_list);
        PreferenceManager.getInstance(AlarmApplication.getInstance())
            .putSharedString("ccp_chat_status", mChatStatus);
        PreferenceManager.getInstance(AlarmApplication.getInstance())
            .putSharedString("ccp_chat_status_tip", mErrorTip);
    }

    /**
     * Under "err.letter.bothBlackBlock" one side stays blocked: toOtherBlacklist true calls
     * setInBlack(false), leaving "err.letter.blackBlocked", and false leaves
     * "err.letter.blackBlock". Any other status is cleared completely.
     */
    public static void removeBlack(boolean toOtherBlacklist) {
        if ("err.letter.bothBlackBlock".equals(mChatStatus)) {
            setInBlack(!toOtherBlacklist);
        } else {
            mChatStatus = "";
            mErrorTip = "";
            PreferenceManager.getInstance(AlarmApplication.getInstance())
                .removeShare("ccp_chat_status");
            PreferenceManager.getInstance(AlarmApplication.getInstance())
                .removeShare("ccp_chat_status_tip");
        }
    }

    /**
     * True for "err.letter.blackBlock" and "err.letter.bothBlackBlock"; false for
     * "err.letter.blackBlocked", "" and null.
     */
    public static boolean isInBlack() {
        return "err.letter.blackBlock".equals(mChatStatus) 
                || "err.letter.bothBlackBlock".equals(mChatStatus);
    }
}
