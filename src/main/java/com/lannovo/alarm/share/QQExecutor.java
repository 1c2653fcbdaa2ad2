/*
 * Shares to QQ through the Tencent SDK by packing the link, text and app name into a Bundle and
 * calling shareToQQ. isSupport always answers true, so ShareManager offers QQ unconditionally.
 */
package com.lannovo.alarm.share;

import android.app.Activity;
import android.os.Bundle;

import com.lannovo.alarm.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQExecutor extends Executor {
    private Tencent mTencent;

    public QQExecutor(Activity context) {
        super(context);
    }

    @Override
    public boolean share(ShareContent content, ShareListener listener) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        // 这条分享消息被好友点击后的跳转URL。
        bundle.putString("targetUrl", content.getLinkUrl());
        // The QQ title is filled from the content text, not from getTitle().
        bundle.putString("title", content.getContent());
        bundle.putString("appName", getContext().getString(R.string.app_name));
        // A new Tencent instance is created on every share call and replaces the previous one in
        // mTencent.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext());
        mTencent.shareToQQ(getContext(), bundle, new IUiListener() {

            @Override
            public void onError(UiError e) {
                System.out.println("===========error" + e);

            }

            @Override
            public void onComplete(Object arg0) {

                System.out.println("===========onComplete=" + arg0);
            }

            @Override
            public void onCancel() {

            }

        });
        // true only means the request was handed to shareToQQ; the outcome arrives later in the
        // IUiListener callbacks, which only print it.
        return true;
    }


    @Override
    public boolean isSupport() {
        return true;
    }

}
