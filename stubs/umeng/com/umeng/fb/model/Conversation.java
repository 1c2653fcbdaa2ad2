// Stand-in for the Umeng feedback SDK's conversation. There is no feedback server: each user
// reply is appended, one per line, to the key "replies" of the SharedPreferences file
// "umeng_fb_stub", where it stays.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Conversation {

    private final SharedPreferences mPrefs;

    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences("umeng_fb_stub", Context.MODE_PRIVATE);
    }

    public void addUserReply(String content) {
        String replies = mPrefs.getString("replies", "");
        mPrefs.edit().putString("replies", replies + content.replace('\n', ' ') + "\n").commit();
    }
}
