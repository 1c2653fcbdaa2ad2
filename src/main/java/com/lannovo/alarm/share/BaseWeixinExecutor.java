/*
 * Base for WeChat sharers: the constructor creates and registers the IWXAPI handle, and subclasses
 * call shareText or shareTextAndImage, whose timeline flag picks the moments feed over a single
 * chat. Both build a WXMediaMessage, wrap it in a SendMessageToWX.Req tagged with a time-based
 * transaction id, and return whatever sendReq reports.
 */
package com.lannovo.alarm.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.b.a;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

public abstract class BaseWeixinExecutor extends Executor {
    private IWXAPI mWXApi;

    public BaseWeixinExecutor(Activity context) {
        super(context);

        mWXApi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);

        mWXApi.registerApp("YOUR_WEIXIN_APP_ID"); // 将app_id注册到微信
    }

    protected IWXAPI getWxApi() {
        return mWXApi;
    }

    /**
     * Appends the current milliseconds to the type, e.g. "text" at 1234567 ms gives "text1234567";
     * a null type yields the milliseconds alone, and two requests of one type in the same
     * millisecond get the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    protected boolean shareText(ShareContent content, boolean timeline) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = content.getContent();

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = content.getContent();
        msg.title = content.getTitle();

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        if (timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 表示发送朋友圈
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 表示发送给朋友
        }

        // 调用api接口发送数据到微信
        return mWXApi.sendReq(req);
    }

    /**
     * Shares a link card made of URL, text, title and thumbnail; content.getImageData() must be
     * non-null for the scaling step.
     */
    protected boolean shareTextAndImage(ShareContent content, boolean timeline) {
        // A failure in openWeixinLog is printed and ignored so the share still goes out.
        try {
            openWeixinLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = content.getLinkUrl();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpage;
        msg.description = content.getContent();
        msg.title = content.getTitle();
        // The image is scaled to exactly 150x150, which stretches non-square images.
        msg.thumbData = Utils.bitmapToByteArray(
                Bitmap.createScaledBitmap(content.getImageData(), 150, 150, true), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        if (timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline; // 表示发送朋友圈
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession; // 表示发送给朋友
        }

        // 调用api接口发送数据到微信
        return mWXApi.sendReq(req);
    }

	/**
	 * Writes 0 to the static field level of the SDK class a through reflection; a missing field or
	 * denied access surfaces as the thrown exception.
	 */
	static void openWeixinLog() throws Exception {
		Field filed = a.class.getDeclaredField("level");

		filed.setAccessible(true);
		filed.set(a.class, 0);
	}
}
