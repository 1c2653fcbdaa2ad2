/*
 * Handles the download-completed broadcast. It reads the status and file path from the download
 * row at the Intent's URI, finds the PackageInfos record for that download, and moves it to its
 * next or failed state. It writes the record back through the ContentResolver. It then sends local
 * broadcasts: DOWNLOAD_SUCCESS on success only, and DOWNLOAD_FINISH in every case that gets past
 * the record lookup.
 */
package com.lannovo.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lannovo.alarm.download.Downloads;
import com.lannovo.alarm.download.PackageInfos;
import com.lannovo.alarm.download.PackageState;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;

public class RingDownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MyLog.logD("receive broadcast:" + action);
		// Any other action is ignored.
		if (action.equals("cxwx.intent.action.DOWNLOAD_COMPLETED")) {

			Intent finishIntent = null;
			// These defaults stay in place when the cursor has no first row, and then feed the
			// status test and the broadcast extras.
			int downloadStatus = -1;
			String downloadFile = null;
			String packageName = null;

			Uri uri = intent.getData();
			if (uri != null) {
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = resolver.query(uri, new String[] {
						"status", "_data" }, null,
						null, null);

				if (cursor != null) {
					//先把值从cursor中读出来
					if (cursor.moveToFirst()) {
						// getColumnIndexOrThrow throws IllegalArgumentException if the provider
						// lacks the column.
						downloadStatus = cursor.getInt(cursor
								.getColumnIndexOrThrow("status"));
						downloadFile = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					}
					
					//读完立即关闭
					cursor.close();
					cursor = null;
					
					// With no matching package record the receiver returns without sending either
					// broadcast.
					PackageInfos packageInfos = PackageInfos.getPackageInfoByDownload(resolver, uri);
					if(packageInfos == null){
						return;
					}
					// Set before the status test so a failed download also names its ring.
					packageName = packageInfos.getPackageName();
					// Success needs both a success status and a non-empty file path; anything else
					// marks the record failed.
					if (Downloads.isStatusSuccess(downloadStatus) && StringUtil.isNotEmpty(downloadFile)) {
						PackageState nextState = packageInfos.toNextState();
						if(nextState == null){
							//暂停状态下已下载完的安装包改为等待安装
							if(packageInfos.getState() == PackageState.INSTALL_DOWNLOADING_PAUSED){
								packageInfos.setState(PackageState.INSTALL_WAIT);
							}
						}
						// In both branches the state change only takes effect once commitChange
						// writes it through the resolver.
						packageInfos.commitChange(resolver);
						
						//广播下载成功
						Intent downSuccessIntent = new Intent(RingDownReceiver.class.getName());
						downSuccessIntent.setAction("cxwx.action.DOWNLOAD_SUCCESS");
						downSuccessIntent.putExtra("extra_id", packageName);
						downSuccessIntent.putExtra("extra_data", downloadFile);
						// A local broadcast stays inside this process; extra_id carries the
						// package name and extra_data the file path.
						LocalBroadcastManager.getInstance(context).sendBroadcast(downSuccessIntent);
						
					} else {
						//下载失败
						packageInfos.toFailedState();
						packageInfos.commitChange(resolver );
					}
					MyLog.logD("download total time of " + packageInfos.getDownloadtime()+ " ms.");
				}
				// Sent whenever the intent carried a URI, even with no cursor; packageName is null
				// only when no cursor came back.
				finishIntent = new Intent(RingDownReceiver.class.getName());
				// Listeners learn the download ended whether it succeeded or failed, using the
				// same extras as the success broadcast.
				finishIntent.setAction("cxwx.action.DOWNLOAD_FINISH");
				finishIntent.putExtra("extra_id", packageName);
				finishIntent.putExtra("extra_data", downloadFile);
				LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
			}
		}
	}

}
