/*
 * Sends to a WeChat chat by calling the base class's shareTextAndImage with false; the moments
 * executor passes true. It is supported only while the WeChat app is installed.
 */
package com.lannovo.alarm.share;

import android.app.Activity;

/**
 * Shares a web page to a WeChat chat.
 */
public class WeixinExecutor extends BaseWeixinExecutor {

    public WeixinExecutor(Activity context) {
        super(context);
    }

    @Override
    public boolean share(ShareContent content, ShareListener listener) {
        return shareTextAndImage(content, false);
    }

    @Override
    public boolean isSupport() {
        return getWxApi().isWXAppInstalled();
    }
}
