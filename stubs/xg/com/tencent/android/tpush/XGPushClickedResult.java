// Stand-in for the Tencent XG push SDK's notification click result (action 0 = opened, 2 = cleared).
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final long mActionType;
    private final String mCustomContent;

    public XGPushClickedResult(long actionType, String customContent) {
        mActionType = actionType;
        mCustomContent = customContent;
    }

    public long getActionType() {
        return mActionType;
    }

    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [actionType=" + mActionType + ", customContent=" + mCustomContent + "]";
    }
}
