// Stand-in for the Umeng feedback SDK's agent: replies stay in the default conversation (kept on
// the device); there is no feedback server, so sync does nothing.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }

    public void sync() {
    }
}
