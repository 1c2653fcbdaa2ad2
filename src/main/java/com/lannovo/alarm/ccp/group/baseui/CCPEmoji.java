/*
 * A value holder for one emoji entry. EmojiGrid shows the drawable mResId, or decodes
 * mEmojiFileName from the emoji cache when mResId is 0.
 */
package com.lannovo.alarm.ccp.group.baseui;

/**
 * One emoji: its code (classical) or file name (GIF sets), and its drawable for classical ones.
 */
public class CCPEmoji {
    public String mEmojiFileName;
    final String mName;
    final int mResId;

    public CCPEmoji(String name, String fileName, int resId) {
        mName = name;
        mEmojiFileName = fileName;
        mResId = resId;
    }

    public String getEmojiName() {
        return mName;
    }
}
