// Stand-in for the Tencent XG push SDK's notification shown result (only printed by the app).
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final String mTitle;
    private final String mContent;

    public XGPushShowedResult(String title, String content) {
        mTitle = title;
        mContent = content;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + mTitle + ", content=" + mContent + "]";
    }
}
