// Stand-in for the Umeng feedback SDK's agent: there is no feedback server, so sync does nothing.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }
}
