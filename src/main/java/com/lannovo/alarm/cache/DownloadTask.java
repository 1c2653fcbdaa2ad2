/*
 * Runs one cache request on a worker and reports the result back to the CacheManager that owns it.
 * start submits the CacheFutureTask built around this runnable to ThreadManager. run then delivers
 * mock content, or downloads to a file through Downloader, or reports that the network is down,
 * each ending in an onDownloadSuccess or onDownloadFailed callback.
 */
package com.lannovo.alarm.cache;

import android.content.Context;

import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.mock.MockConfig;
import com.lannovo.alarm.mock.MockManager;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.NetworkUtil;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;

public class DownloadTask implements Runnable {
    final RequestInfo mTaskInfo;
    private final CacheManager mCacheManager;
    private final Context mContext;
    private final CacheFutureTask mTask;

    /**
     * All three collaborators are required; a missing one fails at construction instead of later
     * on the worker thread.
     */
    protected DownloadTask(Context context, CacheManager cacheManager, RequestInfo taskInfo) {
        if (context == null || cacheManager == null || taskInfo == null) {
            throw new IllegalArgumentException();
        }

        this.mContext = context;
        this.mCacheManager = cacheManager;
        this.mTaskInfo = taskInfo;
        // Built once per task, so start and cancel act on the same future.
        this.mTask = new CacheFutureTask(this, null);
    }

    void cancel() {
        mTask.cancel(true);
    }

    RequestInfo getTaskInfo() {
        return mTaskInfo;
    }

    @Override
    public void run() {
        // A non-empty mock answer skips the network entirely; an empty one falls through to the
        // real request.
        if (MockConfig.isEnable()) {
            // Mock for test.
            String content = MockManager.mock(mTaskInfo.mUri);
            if (StringUtil.isNotEmpty(content)) {
                mCacheManager.onDownloadSuccess(mTaskInfo, content);
                return;
            }
        }

        // Send request.
      if (NetworkUtil.isNetworkAvailable(mContext)) {
        String url = Helpers.decodeUrl(mContext, mCacheManager, mTaskInfo);
        if (mTaskInfo.mResMethod == ResMethod.get) {
          MyLog.logD(CacheConstants.TAG, "http request. url: " + url);
        } else {
          MyLog.logD(CacheConstants.TAG, "http request. url: " + url + ", params: [" + StringUtil.join(mTaskInfo.mParams, ",") + "]");
        }
        Downloader downloader = new Downloader(mContext);
        File file = downloader.downloadFile(mTaskInfo, url);
        // A zero-length file counts as a failure, just like a null result.
        if (file != null && file.exists() && file.length() > 0) {
          mCacheManager.onDownloadSuccess(mTaskInfo, file);
        } else {
          mCacheManager.onDownloadFailed(mTaskInfo);
        }
      } else {
        // Code -3 reports missing connectivity through the failure callback that takes an
        // exception, unlike the plain download failure above.
        CacheException exception = new CacheException(-3, "network is not available", null);
        mCacheManager.onDownloadFailed(mTaskInfo, exception);
      }
    }

    /**
     * Begin a non-blocking download.
     */
    protected void start() {
        ThreadManager.exec(mTask);
    }

}
