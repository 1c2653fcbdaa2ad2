package com.lannovo.alarm.ccp.tools.net;

/**
 * A background job of a chat screen, told apart by its key.
 */
public class ITask {
    private final int mKey;

    public ITask(int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }
}
