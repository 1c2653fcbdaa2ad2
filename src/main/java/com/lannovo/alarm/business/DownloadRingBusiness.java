/*
 * Obtains a local file for a ring and reports it through OnDownloadListener, either at once or
 * when a download finishes. The constructor reads the stored download record for the ring id and
 * registers a local broadcast receiver. download() then chooses between a bundled resource, an
 * existing file, resuming or restarting a download, or starting a new one. Completion of a
 * download arrives later through the receiver, and destroy() must be called to unregister it.
 */
package com.lannovo.alarm.business;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.download.PackageInfos;
import com.lannovo.alarm.download.PackageState;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.Helper;
import com.lannovo.alarm.util.StringUtil;

import java.io.File;

public class DownloadRingBusiness {
    private String mRingId;
    private String mRingTitle;
    private String mRingUrl;
    private Ring mRing;
    
    private ContentResolver mContentResolver;

    private PackageInfos mPackageInfos;
    private PackageState mPackageState;
    
    public interface OnDownloadListener {
        public void onComplete(String ringId, Uri fileUri);
    }
    
    public DownloadRingBusiness(String ringId, String ringTitle, String ringUrl, Ring ring) {
        mRingId = ringId;
        mRingTitle = ringTitle;
        mRingUrl = ringUrl;
        mRing = ring;
        mContentResolver = AlarmApplication.getInstance().getContentResolver();
        
        mPackageInfos = PackageInfos.getPackageInfo(mContentResolver, ringId);
        if (mPackageInfos != null) {
            mPackageState = mPackageInfos.getState();
        }
        // The state is UNKNOW whenever no record or no state was found, so any other state means
        // mPackageInfos is non-null.
        if (mPackageState == null) {
            mPackageState = PackageState.UNKNOW;
        }   
        
        // Registration happens in the constructor, so every instance stays registered until
        // destroy() is called.
        registerIntentReceivers();
    }
    
    private OnDownloadListener mListener;
    
    public void setOnDownloadListener(OnDownloadListener listener) {
        mListener = listener;
    }
    
    public void destroy() {
        unregisterIntentReceivers();
    }
    
    private void registerIntentReceivers() {
        IntentFilter filter;
        
        try {
            filter = new IntentFilter();            
            filter.addAction("cxwx.action.DOWNLOAD_FINISH");
            LocalBroadcastManager.getInstance(AlarmApplication.getInstance()).registerReceiver(mBaseReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void unregisterIntentReceivers() {
        try {
            LocalBroadcastManager.getInstance(AlarmApplication.getInstance()).unregisterReceiver(mBaseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private BroadcastReceiver mBaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("extra_id");
            String data = intent.getStringExtra("extra_data");
            // Every download finish arrives here. Only this ring's record with download type 3
            // passes.
            if (!StringUtil.equals(id, mRingId)) {
                return;
            }
            // The record is read again from the content resolver instead of from mPackageInfos, so
            // it reflects the finished download.
            PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), id);
            if (info == null) {
                return;
            }
            if (info.getDownloadType() != 3) {
                return;
            }
            Uri uri = null;
            // A missing data extra still reports completion, with a null Uri.
            if (data != null) {
                uri = Uri.parse(data);
            }
            if (mListener != null) {
                mListener.onComplete(id, uri);
            }
        }
    };
    
    public void download() {
        // Bundled resource URIs need no download and complete at once with the URL itself.
        if (mRingUrl.startsWith("android.resource://")) {
            if (mListener != null) {
                mListener.onComplete(mRingId, Uri.parse(mRingUrl));
            }
            return;
        }   
        
        if (mPackageState == PackageState.UNKNOW) {
            downloadFile();
        } else if (mPackageState == PackageState.INSTALL_DOWNLOAD_FAILED || mPackageState == PackageState.INSTALL_DOWNLOADING_PAUSED || mPackageState == PackageState.INSTALL_DOWNLOADING) {
            long downLoadId = mPackageInfos.getDownloadId();
            if (mPackageState == PackageState.INSTALL_DOWNLOADING_PAUSED) {
                // A stored download id above zero lets the existing download be resumed; otherwise
                // a new download starts.
                if (downLoadId > 0) {
                    mPackageInfos.resumeDownload(AlarmApplication.getInstance());
                } else {
                    downloadFile();
                }
            } else if (mPackageState == PackageState.INSTALL_DOWNLOAD_FAILED) {
                if (downLoadId > 0) {
                    mPackageInfos.restartDownload(AlarmApplication.getInstance(), downLoadId);
                } else {
                    downloadFile();
                }
            }
        } else {
            // Any other state counts as downloaded; completion reports the record's package name
            // rather than mRingId, together with the file's URI.
            File f = mPackageInfos.getDownloadedFile(mContentResolver);
            if (f != null && f.exists()) {
                if (mListener != null) {
                    mListener.onComplete(mPackageInfos.getPackageName(), Uri.fromFile(f));
                }
            } else {
                // When the file is gone, the state is reset and the stale record deleted before
                // downloading again.
                mPackageState = PackageState.UNKNOW;
                mPackageInfos.deletePackageInfo(mContentResolver, false);
                downloadFile();
            }   
        }
    }
    
    private void downloadFile() {
        String url = mRingUrl;
        Helper.downloadRingFile(AlarmApplication.getInstance(), mRing, new Helper.OnDownloadFileListener() {
            @Override
            public void onDownload(long downloadId, int errorCode) {
                // On success the record is read again so mPackageInfos matches the new download;
                // mPackageState keeps its earlier value.
                if (errorCode == 0 && downloadId >= 0) {
                    mPackageInfos = PackageInfos.getPackageInfo(mContentResolver, mRingId);
                }
            }
        });
    }

}
