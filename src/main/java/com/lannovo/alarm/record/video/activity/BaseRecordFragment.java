/*
 * Fragment base that creates one non-cancelable progress dialog on first use and reuses it,
 * updating its title and message on each show.
 */
package com.lannovo.alarm.record.video.activity;

import android.app.ProgressDialog;

import com.lannovo.alarm.ui.fragment.BaseFragment;

/**
 * 视频录制、剪辑界面的Fragment基类：提供一个不可取消的进度对话框。
 */
public class BaseRecordFragment extends BaseFragment {

    private ProgressDialog mProgressDialog;

    public void showProgress(String title, String message) {
        // Built lazily because it needs the attached activity; later calls reuse the same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
