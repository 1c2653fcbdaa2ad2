// Stand-in for the Tencent XG push SDK's base receiver. It maps its broadcasts to the callbacks:
// ACTION_PUSH_MESSAGE (extras "title", "content", "custom_content") -> onTextMessage;
// ACTION_FEEDBACK with extra "action_type" (long: 0 opened, 2 cleared) -> onNotifactionClickedResult,
// without it -> onNotifactionShowedResult; ACTION_REGISTER (extra "token") -> onRegisterResult.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_REGISTER = "com.tencent.android.tpush.action.REGISTER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom_content");
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(title, content, custom));
        } else if (ACTION_FEEDBACK.equals(action)) {
            if (intent.hasExtra("action_type")) {
                onNotifactionClickedResult(context,
                        new XGPushClickedResult(intent.getLongExtra("action_type", 0), custom));
            } else {
                onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
            }
        } else if (ACTION_REGISTER.equals(action)) {
            // errorCode is always 0 in this stub, whereas the SDK passes its registration error
            // code.
            onRegisterResult(context, 0, new XGPushRegisterResult(intent.getStringExtra("token")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    /**
     * This stub never calls onUnregisterResult, onSetTagResult or onDeleteTagResult, which the SDK
     * calls after its unregister and tag operations.
     */
    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
