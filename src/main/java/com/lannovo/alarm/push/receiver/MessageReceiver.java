/*
 * Receives XG push callbacks. Only onTextMessage acts: it logs the message and asks SchemaManager
 * for the target Intent, falling back to WelcomeActivity, then shows a notification with the
 * push's title and content. The click callback logs whether the notification was opened or cleared
 * and any custom "key" value. The shown callback only logs. The register, unregister and tag
 * callbacks do nothing.
 */
package com.lannovo.alarm.push.receiver;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannovo.alarm.push.manager.CustomNotifyManager;
import com.lannovo.alarm.push.manager.SchemaManager;
import com.lannovo.alarm.ui.activity.WelcomeActivity;
import com.hisun.phone.core.voice.util.Log4Util;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "TPushReceiver";

    @Override
    public void onNotifactionClickedResult(Context context,
            XGPushClickedResult message) {
     if (context == null || message == null) {
      return;
     }
     String text = null;
     // Action type 0 means opened and 2 means cleared; any other type leaves text null.
     if (message.getActionType() == 0L) {
      // 通知在通知栏被点击
      text = "通知被打开 :" + message;

     } else if (message.getActionType() == 2L) {
      // 通知被清除
      text = "通知被清除 :" + message;
     }
     // 获取自定义key-value
     String customContent = message.getCustomContent();
     // Only non-empty content is parsed; bad JSON is caught and printed, so the log line below
     // still runs.
     if (customContent != null && customContent.length() != 0) {
      try {
       JSONObject obj = new JSONObject(customContent);
       // isNull is true for a missing key and for a JSON null, so getString only runs when a value
       // is present.
       if (!obj.isNull("key")) {
        String value = obj.getString("key");
        Log.d(LogTag, "get custom value:" + value);
       }
      } catch (JSONException e) {
       e.printStackTrace();
      }

     }
     Log.d(LogTag, text);
    }
    
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onNotifactionShowedResult(Context context,
      XGPushShowedResult notifiShowedRlt) {
    	
     // Null arguments return before logging.
     if (context == null || notifiShowedRlt == null) {
      return;
     }
     Log4Util.d(LogTag, "onNotifactionShowedResult. notifiShowedRlt = " + notifiShowedRlt);
    }

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	// 消息透传
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {

		// The whole message and its custom content are logged before routing.
		String save = message.toString();
		Log4Util.d(LogTag, "onTextMessage. message = " + save);
		
		String customContent = message.getCustomContent();
		Log4Util.d(LogTag, "onTextMessage. customContent = " + customContent);
		
		// Null comes back for empty or unrecognised content.
		Intent intentNext = SchemaManager.handleSchemaForPush(context, customContent);
		if (intentNext == null) {
			// 无法解析时跳转到Welcome界面
			intentNext = new Intent();
			
			// An explicit component in this package with ACTION_MAIN opens the app's start screen.
			intentNext.setAction(Intent.ACTION_MAIN);
			intentNext.setComponent(new ComponentName(context.getPackageName(),
					WelcomeActivity.class.getName()));
		}
		// The push's own title and content become the notification text, and a tap starts
		// intentNext.
		CustomNotifyManager.showNotification(context, message.getTitle(),
				message.getContent(), intentNext);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
	}
}
