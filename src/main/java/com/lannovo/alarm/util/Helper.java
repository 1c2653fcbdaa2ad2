package com.lannovo.alarm.util;

import android.content.Context;

import com.lannovo.alarm.R;
import com.lannovo.alarm.download.DownloadManager;
import com.lannovo.alarm.model.Ring;

public final class Helper {
    private Helper() {}

    /**
     * 下载铃声文件
     *
     */
    public static void downloadRingFile(Context context, Ring ring, OnDownloadFileListener downloadListener) {
        String url = UrlHelper.getRingFileUrl(ring.mResourceName, ring.mResourceType);
        downloadFileInternal(context, 3, url, ring.mRingId, ring.mTitle, null, ring, downloadListener);
    }

    /**
     *
     * 下载文件
     *
     */
    public static void downloadFile(Context context, int downloadType, String url, String packageName,
            String name, String iconUrl, OnDownloadFileListener downloadListener) {
        downloadFileInternal(context, downloadType, url, packageName, name, iconUrl, null, downloadListener);
    }

    private static void downloadFileInternal(Context context, int downloadType, String url, String packageName,
            String name, String iconUrl, Ring ring, OnDownloadFileListener downloadListener) {
        long id = DownloadManager.getInstance(context).downloadFile(
                downloadType, url, name, packageName, iconUrl, ring);

        int status = OnDownloadFileListener.STATUS_NORMAL;

        if (!NetworkUtil.isNetworkAvailable(context)) {
            UIHelper.shortToast(context, R.string.toast_download_no_network);
            status = OnDownloadFileListener.STATUS_NO_NETWORK;
        }

        if (downloadListener != null) {
            downloadListener.onDownload(id, status);
        }
    }

    /**
     * 下载文件监听回调
     *
     */
    public static interface OnDownloadFileListener {
        /** 正常下载**/
        static final int STATUS_NORMAL = 0;
        /** 下载取消 **/
        static final int STATUS_DOWNLOAD_CANCEL = 1;
        /** 存储卡空间不足 **/
        static final int STATUS_SDCARD_NOT_ENOUGH = 2;
        /** 等待WIFI下载 **/
        static final int STATUS_WAIT_WIFI = 4;
        /** 无网络下载 **/
        static final int STATUS_NO_NETWORK = 3;
        /** 无存储卡 **/
        static final int STATUS_NO_SDCARD = 5;
        /** 下载超上限 **/
        static final int STATUS_OVER_LIMIT = 6;

        void onDownload(long downloadId, int status);
    }
}
