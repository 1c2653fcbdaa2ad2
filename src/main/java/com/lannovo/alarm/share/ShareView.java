/*
 * Base for share UIs: keeps the context, an optional parent view and the listener that subclasses
 * notify, and leaves presenting the choices for given content to show().
 */
package com.lannovo.alarm.share;

import android.content.Context;
import android.view.View;

public abstract class ShareView {
    private Context mContext;
    private View mParentView;

    /**
     * May stay null; DefaultShareView checks for null before each callback.
     */
    private ShareListener mListener;

    public ShareView(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public void setParentView(View v) {
        mParentView = v;
    }

    protected View getParentView() {
        return mParentView;
    }

    public void setShareListener(ShareListener listener) {
        mListener = listener;
    }

    public ShareListener getShareListener() {
        return mListener;
    }

    public abstract void show(ShareContent content);
}
