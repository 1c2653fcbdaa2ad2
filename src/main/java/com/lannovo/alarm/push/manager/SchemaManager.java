/*
 * Turns the custom content of a push into the Intent to open when the notification is tapped. The
 * String overload parses the JSON into an XGCustomMessage with GsonUtil and hands it to the object
 * overload, which routes on the action. Message opens the comments, notice or main message screen,
 * and for comments and notices it broadcasts a new-item tip. Subject opens a ring or photo detail
 * screen by id. Brower opens the web view with a URL. Anything it cannot route returns null, and
 * the caller picks a fallback.
 */
package com.lannovo.alarm.push.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.XGCustomMessage;
import com.lannovo.alarm.ui.activity.CommentsActivity;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.MainActivity;
import com.lannovo.alarm.ui.activity.NoticeActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.WebviewActivity;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.MessageTipHelper;
import com.hisun.phone.core.voice.util.Log4Util;

public final class SchemaManager {
	
	private static final String TAG = "SchemaManager";
	
	public static Intent handleSchemaForPush(Context context,
			String customContent) {
		Intent intentNext = null;
		// Null or empty content returns null without parsing.
		if (!TextUtils.isEmpty(customContent)) {
			XGCustomMessage data = GsonUtil.fromJson(customContent,
					XGCustomMessage.class);
			
			intentNext = handleSchemaForPush(context, data);
		}
		return intentNext;
	}
	
	// 无法识别的消息返回null
	public static Intent handleSchemaForPush(Context context,
			XGCustomMessage data) {
		if (data != null) {
			Log4Util.d(TAG, "onTextMessage. action = " + data.a);

			if (data.p != null) {
				// Must run before isComment or isNotice below, which read mType.
				data.mType = data.p.get(XGCustomMessage.KEY_TYPE);
			}

			Intent intentNext = new Intent();
			// A Message action always yields an Intent, even with no p or no type, in which case
			// it falls to the main screen.
			if (data.isMessage()) {
				if (data.isComment()) {
					intentNext.setClass(context, CommentsActivity.class);
					
					// Tells the UI there is one new item of the comment kind under the message
					// tab.
					MessageTipHelper.sendBroadcast("cxwx.action.SHOW_NEW_TIP", 
							"message",1,"type_comment");
					
				} else if (data.isNotice()) {
					intentNext.setClass(context, NoticeActivity.class);
					
					MessageTipHelper.sendBroadcast("cxwx.action.SHOW_NEW_TIP", 
							"message",1,"type_notice");
					
				}else {
					intentNext.setClass(context, MainActivity.class);
					// Opens MainActivity on its message tab.
					intentNext.putExtra("extra_tab",
							"message");
				}
				return intentNext;
			} else if (data.isSubject()) {
				if (data.p != null) {
					String subjectId = data.p
							.get(XGCustomMessage.KEY_SUBJECT_ID);
					String subjectType = data.p
							.get(XGCustomMessage.KEY_TYPE);
					
					// An empty subject id falls through to the final null.
					if (!TextUtils.isEmpty(subjectId)) {
						// The type picks the screen: ring types open ring detail and
						// RES_TYPE_ALBUM opens photo detail; the id and type go along as extras
						// either way.
						if (Ring.isRing(subjectType)) {
							intentNext.setClass(context, RingDetailActivity.class);
						} else if (Ring.RES_TYPE_ALBUM.equals(subjectType)) {
							intentNext.setClass(context, FeedPhotoDetailActivity.class);
						}
						intentNext.putExtra("extra_id", subjectId);
						intentNext.putExtra("resource_type", subjectType);
						return intentNext;
					}
				}
			} else if (data.isBrowser()) {
				if (data.p != null) {
					// The URL is read from p under the "params" key.
					String url = data.p.get(XGCustomMessage.KEY_PARAMS); 
					if(!TextUtils.isEmpty(url)){
						intentNext.setClass(context, WebviewActivity.class);
						intentNext.putExtra("extra_data", url);
						return intentNext;
					}
				}
			}
		}
		// Reached for null data, an unknown action, a missing p, or an empty subject id or URL.
		return null;
	}
	
}
