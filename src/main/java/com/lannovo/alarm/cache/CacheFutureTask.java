/*
 * Wraps a DownloadTask in a FutureTask that returns the given result, and keeps the task reachable
 * through getTask.
 */
package com.lannovo.alarm.cache;

import java.util.concurrent.FutureTask;

public class CacheFutureTask extends FutureTask<Object>{

    private final DownloadTask mTask;

    CacheFutureTask(DownloadTask task, Object runnable) {
        super(task, runnable);
        mTask = task;
    }
    
    DownloadTask getTask() {
        return mTask;
    }

}
