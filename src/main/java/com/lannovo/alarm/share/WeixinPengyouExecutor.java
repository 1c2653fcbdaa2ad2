/*
 * Sends to WeChat moments by calling the base class's shareTextAndImage with true; the chat
 * executor passes false. It is supported only while the WeChat app is installed.
 */
package com.lannovo.alarm.share;

import android.app.Activity;

/**
 * Shares a web page to WeChat moments.
 */
public class WeixinPengyouExecutor extends BaseWeixinExecutor {

    public WeixinPengyouExecutor(Activity context) {
        super(context);
    }

    @Override
    public boolean share(ShareContent content, ShareListener listener) {
        return shareTextAndImage(content, true);
    }

    @Override
    public boolean isSupport() {
        return getWxApi().isWXAppInstalled();
    }
}
