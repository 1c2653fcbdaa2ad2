/*
 * Shows a paged list of users loaded from the RequestInfo passed in the arguments, and on some
 * list types lets a long press add a user to the blacklist or take them off it. ListBusiness loads
 * pages parsed as ItemList<User> and owns the page list that UserAdapter displays. Blacklist calls
 * are registered with the cache manager under REQUEST_ADD_BLACKLIST or REQUEST_REMOVE_BLACKLIST.
 * The results come back through onCacheSuccess or onCacheFailed, which close the loading dialog
 * and, on success, remove the matching row through deleteItem. Other request ids go to the base
 * fragment.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.UserAdapter;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.List;

/**
 * 用户列表界面
 */
public class UserListFragment extends BaseListFragment {
    /**
     * Request ids that route blacklist responses back to the cache callbacks in this fragment.
     */
    private static final int REQUEST_ADD_BLACKLIST = 1;
    private static final int REQUEST_REMOVE_BLACKLIST = 2;
    private UserAdapter mAdapter;
    private ListBusiness mListBusiness;

    /**
     * Selects the long-press behaviour: 2 offers adding to the blacklist, 3 offers removing from
     * it, and any other value adds no long-press handler.
     */
    private int mViewType;
    private Dialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a RequestInfo there is nothing to load, so the host activity is finished and
        // mListBusiness and mAdapter stay unset.
        RequestInfo requestInfo = (RequestInfo) getArguments().getSerializable("extra_data");
        if (requestInfo == null) {
            getActivity().finish();
            return;
        }
        // Defaults to 1 when the argument is missing, which gives a list with tap handling only.
        mViewType = getArguments().getInt("extra_view_type", 1);
        // The anonymous TypeToken subclass keeps the generic type ItemList<User>, so the business
        // layer can parse responses into that shape.
        mListBusiness = new ListBusiness(requestInfo, new TypeToken<ItemList<User>>() {
        }.getType());
        mListBusiness.setBusinessListener(this);
        // The adapter is given the business's page list, and deleteItem later removes entries from
        // the list returned by the same getter before notifying this adapter.
        mAdapter = new UserAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt(), mViewType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, and setupViews is called here directly, so the list is wired
        // before the view is returned.
        View rootView = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views, so the header count is subtracted to index
                // the data list; with one header, tapped position 3 becomes index 2.
                int pos = position - getListView().getHeaderViewsCount();
                User item = (User) getListBusiness().getPageDataList().get(pos);
                if (item != null) {
                    // The row's mOtherUserId is used to look up the full User in the business's
                    // ext data, and that User is what the profile screen opens with.
                    User user = getListBusiness().getExtUser(item.mOtherUserId);
                    TaUserInfoActivity.launch(getActivity(), user.mUserId, user);
                }
            }
        });
        if (mViewType == 2) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The index is worked out when the row is pressed and captured by the dialog
                    // callback, which reads the list again only when the option is chosen.
                    final int pos = position - getListView().getHeaderViewsCount();
                    Dialog dialog = DialogHelper.getDialog(getActivity(), null, new String[] {"加入黑名单"}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog has a single option, so index 0 is that option.
                            if (which == 0) {
                                User user = (User) getListBusiness().getPageDataList().get(pos);
                                if (user != null && StringUtil.isNotEmpty(user.mOtherUserId)) {
                                    addBlacklist(user.mOtherUserId);
                                }
                            }
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
        } else if (mViewType == 3) { // 黑名单列表
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final int pos = position - getListView().getHeaderViewsCount();
                    Dialog dialog = DialogHelper.getDialog(getActivity(), null, new String[] {"取消黑名单"}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                User user = (User) getListBusiness().getPageDataList().get(pos);
                                if (user != null && StringUtil.isNotEmpty(user.mOtherUserId)) {
                                    removeBlacklist(user.mOtherUserId);
                                }
                            }
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
        }

        // getInt gives 0 when the argument is absent, and 0 leaves the base fragment's empty-view
        // icon or text unchanged.
        int emptyIcon = getArguments().getInt("extra_empty_icon");
        int emptyText = getArguments().getInt("extra_empty_text");
        if (emptyIcon != 0) {
            setEmptyViewIcon(emptyIcon);
        }
        if (emptyText != 0) {
            setEmptyViewText(emptyText);
        }
    }

    /**
     * 添加黑名单
     * @param targetUserId
     *          目标用户id
     */
    private void addBlacklist(String targetUserId) {
        // Errors while creating or showing the loading dialog are swallowed, so the request is
        // still sent.
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
            mLoadingDialog.show();
        } catch (Exception ignore) {
        }
        RequestInfo requestInfo = ApiRequest.getBlacklistAddRequest(targetUserId);
        // The target id travels with the request so the success callback knows which row to
        // remove.
        requestInfo.mObject = targetUserId;
        getCacheManager().register(REQUEST_ADD_BLACKLIST, requestInfo, UserListFragment.this);
    }

    /**
     * 取消黑名单
     * @param targetUserId
     *          目标用户id
     */
    private void removeBlacklist(String targetUserId) {
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
            mLoadingDialog.show();
        } catch (Exception ignore) {
        }
        RequestInfo requestInfo = ApiRequest.getBlacklistRemoveRequest(targetUserId);
        requestInfo.mObject = targetUserId;
        getCacheManager().register(REQUEST_REMOVE_BLACKLIST, requestInfo, UserListFragment.this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        if (requestId == REQUEST_ADD_BLACKLIST) { // 加入黑名单成功
            try {
                // The try also swallows the NullPointerException raised when the loading dialog
                // was never created.
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            } catch (Exception ignore) {
            }
            String targetUserId = (String) requestInfo.mObject;
            deleteItem(targetUserId);
            UIHelper.shortToast(getActivity(), R.string.toast_add_blacklist_success);
        }  else if (requestId == REQUEST_REMOVE_BLACKLIST) { // 取消黑名单成功
            try {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            } catch (Exception ignore) {
            }
            String targetUserId = (String) requestInfo.mObject;
            deleteItem(targetUserId);
            UIHelper.shortToast(getActivity(), R.string.toast_remove_blacklist_success);
        } else {
            // Any other request id, such as a page load for the list, is handled by the base
            // fragment.
            super.onCacheSuccess(requestId, requestInfo, response);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        // On failure the list is left as it is, and only the dialog is closed and a toast shown.
        if (requestId == REQUEST_ADD_BLACKLIST) { // 加入黑名单失败
            try {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            } catch (Exception ignore) {
            }
            UIHelper.shortToast(getActivity(), R.string.toast_add_blacklist_failure);
        } else if (requestId == REQUEST_REMOVE_BLACKLIST) { // 取消黑名单失败
            try {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            } catch (Exception ignore) {
            }
            UIHelper.shortToast(getActivity(), R.string.toast_remove_blacklist_failure);
        } else {
            super.onCacheFailed(requestId, requestInfo, error);
        }
    }

    /**
     * Scans the page list in order and removes only the first user whose mOtherUserId equals the
     * target, so later duplicates stay. It does nothing when the list is null or the id is empty.
     */
    private void deleteItem(String targetUserId) {
        List<User> list = getListBusiness().getPageDataList();
        if (list != null && StringUtil.isNotEmpty(targetUserId)) {
            Iterator<User> iter = list.iterator();
            User user;
            while (iter.hasNext()) {
                user = iter.next();
                if (StringUtil.equals(user.mOtherUserId, targetUserId)) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the scan, and the adapter is refreshed only when something was
                    // removed.
                    iter.remove();
                    getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

}
