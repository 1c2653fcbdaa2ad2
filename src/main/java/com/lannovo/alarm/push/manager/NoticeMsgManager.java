/*
 * Message manager that stores the pushed text message in the inherited mMsg field when
 * constructed.
 */
package com.lannovo.alarm.push.manager;

import android.content.Context;

import com.tencent.android.tpush.XGPushTextMessage;

public class NoticeMsgManager extends AbstractMsgManager{

	public NoticeMsgManager(XGPushTextMessage msg){
		super.mMsg = msg;
	}
	
	@Override
	protected void handleMsg(Context context) {
		
	}
	
}
