package com.lannovo.alarm.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.hisun.phone.core.voice.util.Log4Util;

public class MessageTipHelper implements OnCacheListener {
    private static final int REQUEST_ID_COMMENTS = 33;
    private static final int REQUEST_ID_NOTIDES = 34;

    public static final String TYPE_COMMENT = "type_comment";
    public static final String TYPE_NOTICE = "type_notice";

    private static MessageTipHelper mInstance;

    private MessageTipHelper() {
    }

    public static MessageTipHelper getInstance() {
        if (mInstance==null) mInstance = new MessageTipHelper();
        return mInstance;
    }

    public void initMessageUnreadNum() {
        Account account = Account.getInstance(AlarmApplication.getInstance());
        if(!account.isLogin() || TextUtils.isEmpty(account.getUid()) || TextUtils.isEmpty(account.getVoipId())) {
            return ;
        }

        int newMsgCount = CCPSqliteManager.getInstance().queryNewMessagesCount();
        if ( newMsgCount>0) {
            // 发送有新消息广播
            sendBroadcast("cxwx.action.SHOW_NEW_TIP", newMsgCount);
        } else {
            // 计算未读评论
            initCommentUnreadNum();
        }
    }

    public void initCommentUnreadNum() {
        String lastId = MessageSqliteManager.getInstance().queryTheLastedCommentId();
        String filterById = TextUtils.isEmpty(lastId) ? null : ">" + lastId;

        CacheManager.getInstance(AlarmApplication.getInstance()).register(
                REQUEST_ID_COMMENTS,
                ApiRequest.getCommentsCountByUserRequest(
                        Account.getInstance(AlarmApplication.getInstance()).getUid(),
                        null,
                        filterById),
                this);
    }

    public void initNoticeUnreadNum() {
        String lastId = MessageSqliteManager.getInstance().queryTheLastedNoticesId();
        String filterById = TextUtils.isEmpty(lastId) ? null : ">" + lastId;


        CacheManager.getInstance(AlarmApplication.getInstance()).register(
                REQUEST_ID_NOTIDES,
                ApiRequest.getNoticesCountByUserRequest(filterById),
                this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        int newCount = ApiResponse.getNewCommentsCountResponse((String) response);
        if ( requestId==REQUEST_ID_COMMENTS ) {
            if ( newCount>0 ) {
                sendBroadcast("cxwx.action.SHOW_NEW_TIP", newCount, TYPE_COMMENT);
            }
            initNoticeUnreadNum();
        } else if (requestId==REQUEST_ID_NOTIDES ) {
            if ( newCount>0 ) {
                sendBroadcast("cxwx.action.SHOW_NEW_TIP", newCount, TYPE_NOTICE);
            }
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        if ( requestId==REQUEST_ID_COMMENTS ) {
            Log4Util.d("onCacheFailed. 获取评论数失败");
            initNoticeUnreadNum();
        } else if (requestId==REQUEST_ID_NOTIDES ) {
            Log4Util.d("onCacheFailed. 获取通知数失败");
        }
    }

    private void sendBroadcast(String action, int newMsgCount) {
        sendBroadcast(action, "message", newMsgCount);
    }

    private void sendBroadcast(String action, int newMsgCount, String type) {
        sendBroadcast(action, "message", newMsgCount, type);
    }

    public static void sendBroadcast(String action, String extraId, int newMsgCount) {
        sendBroadcast(action, extraId, newMsgCount, null);
    }

    public static void sendBroadcast(String action, String extraId, int newMsgCount, String type) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_id", extraId);
        if ("cxwx.action.SHOW_NEW_TIP".equals(action) && newMsgCount>0)
            intent.putExtra("extra_data", newMsgCount);
        if (!TextUtils.isEmpty(type))
            intent.putExtra("extra_type", type);
        LocalBroadcastManager.getInstance(AlarmApplication.getInstance()).sendBroadcast(intent);
    }
}
