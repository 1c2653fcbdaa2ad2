/*
 * Base for handlers of XG push text messages: a subclass keeps the message in mMsg and acts on it
 * in handleMsg, given a Context.
 */
package com.lannovo.alarm.push.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushTextMessage;

public abstract class AbstractMsgManager {
	
	protected XGPushTextMessage mMsg;

	public static AbstractMsgManager getInstance(XGPushTextMessage msg){
		
		String customContent = null;
		if(msg != null)
			customContent = msg.getCustomContent();
		// A null message or empty custom content returns null before any manager is picked.
		if(TextUtils.isEmpty(customContent))
			return null;
		
		AbstractMsgManager msrMgr = null;
		
		return msrMgr;
	}

	protected abstract void handleMsg(Context context);
}
