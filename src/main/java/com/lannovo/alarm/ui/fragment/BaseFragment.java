/*
 * Base for the app's fragments. In onCreate it obtains the local broadcast manager, cache manager
 * and account singletons, and setupViews finds the empty and error panels. It switches which
 * panels and which of the subclass's content views are visible. It also owns one lazily created
 * loading dialog, receives cache callbacks as an OnCacheListener, and by default unregisters from
 * the cache manager in onDestroy. The getters return null until onCreate runs, and the empty-text
 * methods need setupViews first.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.ui.dialog.LoadingDialog;

/**
 * Fragment基类，统一处理一些基本功能
 */
public abstract class BaseFragment extends Fragment implements OnCacheListener {

    private View mEmptyView;

    private TextView mEmptyTextView;

    private View mLoadingView;

    private View mErrorView;

    private LoadingDialog mLoadingDialog;

    /**
     * 本地广播管理器
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    private CacheManager mCacheManager;

    private Account mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mCacheManager = CacheManager.getInstance(getActivity());
        mAccount = Account.getInstance(getActivity());
    }

    /**
     * 初始化控件
     */
    protected void setupViews(LayoutInflater inflater, View rootView) {
        // Views are looked up by fixed ids. If the layout lacks one, that field stays null;
        // changeViewState skips nulls, but setEmptyViewIcon and setEmptyViewText call the text
        // view directly.
        mEmptyView = rootView.findViewById(R.id.fullscreen_empty);
        mEmptyTextView = (TextView) rootView.findViewById(R.id.fullscreen_empty_text);
        mErrorView = rootView.findViewById(R.id.fullscreen_error);
    }

    /**
     * 初始化数据
     */
    protected void setupData(boolean isRefresh) {
    }

    /**
     * Subclasses return the views to show when no panel covers the content. The default null turns
     * every content toggle into a no-op.
     */
    public View[] getContentViews() {
        return null;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public void setEmptyViewIcon(int iconResId) {
        mEmptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
    }

    public void setEmptyViewText(int textResId) {
        mEmptyTextView.setText(textResId);
    }

    /**
     * Skips a null array and null entries, so unset panels and a null getContentViews result are
     * ignored.
     */
    public void changeViewState(int visibility, View... views) {
        if (views != null) {
            for (View v : views) {
                if (v != null) v.setVisibility(visibility);
            }
        }
    }

    /**
     * Each change*State method leaves one of loading, error, empty or content visible and hides
     * the rest, chosen by its flags.
     */
    public void changeLoadingViewState(boolean hideLoading) {
        if(hideLoading) {
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public void changeErrorViewState(boolean hideError) {
        if(hideError) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public void changeEmptyViewState(boolean hideEmptyView) {
        // With one argument, hiding the empty view shows the loading view, not the content.
        changeEmptyViewState(hideEmptyView, false);
    }

    /**
     * @param hideLoadingView false: 表示继续显示loading view，true：表示不显示loading view，直接显示会隐藏空页面
     */
    public void changeEmptyViewState(boolean hideEmptyView, boolean hideLoadingView) {
        if(hideEmptyView) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);

            if(hideLoadingView) {
                changeViewState(View.GONE, mLoadingView);
                changeViewState(View.VISIBLE, getContentViews());
            } else {
                changeViewState(View.VISIBLE, mLoadingView);
                changeViewState(View.GONE, getContentViews());
            }
        } else {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.VISIBLE, mEmptyView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    public Account getAccount() {
        return mAccount;
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {

    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {

    }

    public void startLogin() {
        LoginActivity.launch(getActivity());
    }



    @Override
    public void onDestroy() {
        // By default the fragment is unregistered from the cache manager on destroy; a subclass
        // that returns false from isDestoryCancelRequest stays registered.
        if(isDestoryCancelRequest()) {
            mCacheManager.unregister(this);
        }
        super.onDestroy();
    }

    protected boolean isDestoryCancelRequest() {
        return true;
    }

    /**
     * 强制把退栈所有fragment
     */
    protected void clearBackStack(FragmentManager fm) {
        // Pops one entry at a time synchronously, so each pass of the loop sees the updated count
        // until it reaches zero.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }


    public synchronized void showLoadingDialog() {
        showLoadingDialog(getString(R.string.dialog_loading_message));
    }

    public synchronized void showLoadingDialog(String message) {
        // One dialog is created on first use and reused, with only its message changed on later
        // calls. Exceptions from show are ignored.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        mLoadingDialog.setMessage(message);
        try {
            mLoadingDialog.show();
        } catch (Exception e) {
        }
    }

    public synchronized void dismissLoadingDialog() {
        try {
            // If no dialog was ever shown, the field is null and the resulting exception is
            // caught, so the call does nothing.
            mLoadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

}
