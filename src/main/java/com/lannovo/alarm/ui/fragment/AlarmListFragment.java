/*
 * Shows one list that merges alarms stored on the device with alarm history fetched from the
 * server, and passes both lists to a single AlarmAdapter by reference. Local alarms load through
 * AlarmLocalListBusiness and history through ListBusiness. Two volatile flags, checked under a
 * lock on the class object, make the base list logic hear that data is ready only once both
 * sources have reported. Clicks and long clicks edit, cancel or delete items. A local broadcast
 * receiver reloads on list change or login and clears history on logout. History deletion goes
 * through the cache manager under REQUEST_HISTORY_REMOVE.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.AlarmLocalListBusiness;
import com.lannovo.alarm.business.BaseExtListBusiness;
import com.lannovo.alarm.business.BaseListBusiness;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.business.ListBusinessListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.AlarmHistory;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.EditAlarmActivity;
import com.lannovo.alarm.ui.adapter.AlarmAdapter;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlarmListFragment extends BaseListFragment {

    /**
     * Reads the two business lists by reference, so the screen updates by changing those lists and
     * then calling notifyDataSetChanged.
     */
    private AlarmAdapter mAdapter;

    private ListBusiness mListBusiness;
    private BaseExtListBusiness mLocalListBusiness;
    private AlarmComparator mComparator;

    /**
     * Ids of snoozed alarms. The adapter holds this same Set instance, so onResume refills it in
     * place instead of replacing it.
     */
    private Set<String> mSnoozeIdSet = new HashSet<>();

    /**
     * Set when each source has delivered its data. Whichever source finishes second sees the other
     * flag already true and fires the base onDataLoaded.
     */
    private volatile boolean mLocalLoaded;
    private volatile boolean mHistoryLoaded;

    /**
     * Request id for history removals registered with the cache manager; it tells their callbacks
     * apart from the base list's own requests.
     */
    private static final int REQUEST_HISTORY_REMOVE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalListBusiness = new AlarmLocalListBusiness(getActivity());
        mLocalListBusiness.setBusinessListener(new ListBusinessListener() {
            @Override
            public void onStartLoad() {

            }

            @Override
            public void onLoadFinish() {

            }

            @Override
            public void onError(int errCode, String errMsg) {

            }

            @Override
            public void onDataLoaded() {
                // Locking the class object makes checking and setting the flags one step shared
                // with onDataLoaded and onError. The ready signal therefore fires from whichever
                // side completes the pair.
                synchronized (AlarmListFragment.class) {
                    mLocalLoaded = true;
                    // Local alarms are sorted with AlarmComparator as soon as they arrive, before
                    // the combined ready signal.
                    sort();
                    if (mHistoryLoaded) {
                        // Goes through onSuperDataLoaded, because calling onDataLoaded here would
                        // run this class's override and its history processing.
                        onSuperDataLoaded();
                    }
                }
            }
        });
        // Local loading starts here in onCreate, separately from the history loading driven by the
        // base list.
        mLocalListBusiness.refreshPage();

        mListBusiness = new ListBusiness(ApiRequest.getAlarmHistoryListRequest(), new TypeToken<ItemList<AlarmHistory>>() {
        }.getType());
        // This fragment receives the history load events itself and handles them in onDataLoaded
        // and onError below.
        mListBusiness.setBusinessListener(this);
        mAdapter = new AlarmAdapter(getActivity(), mLocalListBusiness.getPageDataList(), mListBusiness.getPageDataList(), mSnoozeIdSet);

        mComparator = new AlarmComparator();

        IntentFilter filter = new IntentFilter("cxwx.action.ALARM_LIST_CHANGE");
        filter.addAction("cxwx.action.LOGIN");
        filter.addAction("cxwx.action.LOGOUT");
        // Paired with the unregister in onDestroy. The three actions are handled in mReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarms_list, null);
        setupViews(inflater, rootView);

        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        getListView().setAdapter(mAdapter);
        // Pull-to-refresh is switched off, so the broadcasts handled in mReceiver are what trigger
        // reloads here.
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list view counts header rows in position, so they are subtracted to get the
                // adapter index. For example, with one header, row 3 maps to item 2.
                position -= getListView().getHeaderViewsCount();

                final Alarm item = mAdapter.getItem(position);
                // Enabled alarms offer two options. Index 0 disables the stored alarm, marks it
                // cancelled and re-sorts it below the enabled group. Index 1 deletes it.
                if (item.enabled) {
                    DialogHelper.getDialog(getActivity(),
                            null,
                            new String[]{"取消闹钟", "删除闹钟"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        UIHelper.shortToast(getActivity(), R.string.alarm_toast_cancel_success);
                                        Alarms.enableAlarm(getActivity(), item._id, false, true);
                                        item.enabled = false;
                                        item.isCancel = true;
                                        sort();
                                    } else if (which == 1) {
                                        Alarms.deleteAlarm(getActivity(), item._id);
                                        deleteItem(item);
                                        UIHelper.shortToast(getActivity(), R.string.alarm_toast_delete_success);
                                    }
                                }
                            }).show();
                } else {
                    DialogHelper.getDialog(getActivity(),
                            null,
                            new String[]{"删除闹钟"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // History entries are removed on the server, so the item
                                        // rides along in requestInfo.mObject. It leaves the list
                                        // only in onCacheSuccess, after the request succeeds.
                                        if (item instanceof AlarmHistory) {
                                            showLoadingDialog();
                                            AlarmHistory history = (AlarmHistory) item;
                                            RequestInfo requestInfo = ApiRequest.getAlarmHistoryRemoveRequest(history.mId);
                                            requestInfo.mObject = history;
                                            getCacheManager().register(REQUEST_HISTORY_REMOVE, requestInfo, AlarmListFragment.this);
                                        } else {
                                            // Disabled local alarms are deleted from storage and
                                            // dropped from the list at once.
                                            Alarms.deleteAlarm(getActivity(), item._id);
                                            deleteItem(item);
                                            UIHelper.shortToast(getActivity(), R.string.alarm_toast_delete_success);
                                        }
                                    }
                                }
                            }).show();
                }
                return true;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                position -= getListView().getHeaderViewsCount();
                Alarm item = mAdapter.getItem(position);
                // History entries cannot be edited, so clicks on them do nothing.
                if (!(item instanceof AlarmHistory)) {
                    EditAlarmActivity.launch(AlarmListFragment.this, item);
                }
            }
        });


        rootView.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding an alarm needs a logged-in account; otherwise the login screen opens
                // instead.
                if (!Account.getInstance(v.getContext()).isLogin()) {
                    startLogin();
                } else {
                    AddAlarmActivity.launch(AlarmListFragment.this);
                }
            }
        });

    }

    @SuppressWarnings("unchecked")
    private void deleteItem(Alarm alarm) {
        if (alarm instanceof AlarmHistory) {
            Iterator<AlarmHistory> iter = (Iterator<AlarmHistory>) mListBusiness.getPageDataList().iterator();
            AlarmHistory item = null;
            while (iter.hasNext()) {
                item = iter.next();
                if (item.mId == ((AlarmHistory) alarm).mId) {
                    iter.remove();
                    break;
                }
            }
        } else {
            Iterator<Alarm> iter = mLocalListBusiness.getPageDataList().iterator();
            while (iter.hasNext()) {
                Alarm item = iter.next();
                if (item._id == alarm._id) {
                    iter.remove();
                    break;
                }
            }
        }

        getAdapter().notifyDataSetChanged();
    }

    @Override
    public BaseListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onResume() {
        // Snoozed ids are re-read on every resume. A null or empty result leaves the set empty.
        Set<String> set = Alarms.getSnoozedIds(getActivity());
        mSnoozeIdSet.clear();
        if (set != null && set.size() > 0) {
            mSnoozeIdSet.addAll(set);
        }
        super.onResume();
        // Redraws the rows so the shown snooze state follows the refreshed set.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDataLoaded() {
        // When logged in, each history item not yet converted is filled into the Alarm fields the
        // adapter reads. It is marked disabled so it sorts after the enabled alarms.
        if (getAccount().isLogin()) {
            Iterator<AlarmHistory> iter = mListBusiness.getPageDataList().iterator();
            AlarmHistory item = null;

            while (iter.hasNext()) {
                item = iter.next();
                // Setting nextAlarmTime below makes this conversion run once per item; a second
                // pass would otherwise multiply alarmTime by 1000 again. For example, an alarmTime
                // of 1500000000 becomes 1500000000000 and nextAlarmTime takes that value.
                if (item.nextAlarmTime <= 0) {
                    item.alarmTime *= 1000;
                    item.nextAlarmTime = item.alarmTime;
                    item.title = DateUtil.format(item.alarmTime, "hh:mm");
                    item.enabled = false;
                    item.templateType = item.mTemplateType;
                    // An mIsRandom of "0" maps to alarmType 1; any other value maps to 0.
                    if (StringUtil.equals(item.mIsRandom, "0")) {
                        item.alarmType = 1;
                    } else {
                        item.alarmType = 0;
                    }
                    if (item.mRing != null) {
                        if (StringUtil.isNotEmpty(item.mRing.mRingId)) {
                            if (item.ringToneId == null) {
                                item.ringToneId = new ArrayList<>();
                            }
                            item.ringToneId.add(item.mRing.mRingId);
                        }
                        item.ringToneName = item.mRing.mTitle;
                        item.ringResourceId = item.mRing.mResourceName;
                        // The owner id is copied whenever ext data is present, but the nickname
                        // only when that user is found in it.
                        if (mListBusiness.getExt() != null) {
                            User user = mListBusiness.getExt().getUser(item.mRing.mUserId);
                            item.ringOwnerId = item.mRing.mUserId;
                            if (user != null) item.ringOwnerName = user.mNickName;
                        }
                        // A resource type of "V" maps to 1; anything else maps to 0.
                        item.ringResourceType = StringUtil.equals(item.mRing.mResourceType, "V") ? 1 : 0;
                    }
                }
            }
        } else {
            // When logged out, history is emptied and marked as ended and the base load-finish
            // handling runs, so only local alarms remain.
            mListBusiness.getPageDataList().clear();
            mListBusiness.setReachEnd(true);
            super.onLoadFinish();
        }
        // Marks history as loaded. The base onDataLoaded runs here only if local alarms already
        // arrived; otherwise the local listener triggers it.
        synchronized (AlarmListFragment.class) {
            mHistoryLoaded = true;
            if (mLocalLoaded) {
                super.onDataLoaded();
            }
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        synchronized (AlarmListFragment.class) {
            // If history is already shown, the error goes to the base handling. If none is shown,
            // the failure counts as an empty, finished history, so local alarms still appear once
            // loaded.
            if (mListBusiness.getPageDataList().size() > 0) {
                super.onError(errCode, errMsg);
            } else {
                mListBusiness.setReachEnd(true);
                mHistoryLoaded = true;
                if (mLocalLoaded) {
                    super.onDataLoaded();
                    super.onLoadFinish();
                }
            }
        }
    }

    /**
     * Lets the anonymous local listener reach the base implementation without passing through this
     * class's override.
     */
    protected void onSuperDataLoaded() {
        super.onDataLoaded();
    }

    /**
     * Left empty, so calls to switch the empty view are ignored for this screen.
     */
    @Override
    public void changeEmptyViewState(boolean hideEmptyView) {
    }

    /**
     * Sorts only the local alarm list in place; the history list keeps its loaded order.
     */
    private void sort() {
        Collections.sort(mLocalListBusiness.getPageDataList(), mComparator);
        getAdapter().notifyDataSetChanged();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A list change and a login both reload local alarms and restart the history load
            // through setupData(true). Logout only clears the history list. Each branch logs and
            // swallows any exception.
            if (intent.getAction().equals("cxwx.action.ALARM_LIST_CHANGE")) {
                try {
                    mLocalListBusiness.refreshPage();
                    setupData(true);
                } catch (Exception e) {
                    MyLog.logE(e.toString(), e);
                }
            } else if (intent.getAction().equals("cxwx.action.LOGIN")) {
                try {
                    mLocalListBusiness.refreshPage();
                    setupData(true);
                } catch (Exception e) {
                    MyLog.logE(e.toString(), e);
                }
            } else if (intent.getAction().equals("cxwx.action.LOGOUT")) {
                try {
                    getListBusiness().getPageDataList().clear();
                    getAdapter().notifyDataSetChanged();
                } catch (Exception e) {
                    MyLog.logE(e.toString(), e);
                }
            }
        }
    };

    /**
     * Enabled alarms first, ordered by next alarm time; disabled ones after, newest first.
     */
    static class AlarmComparator implements Comparator<Alarm> {
        /**
         * For example, enabled x with nextAlarmTime 100 against enabled y with 200 gives -1, so x
         * comes first. Disabled x with alarmTime 100 against disabled y with 200 gives 1, so y
         * comes first. An enabled alarm always precedes a disabled one.
         */
        @Override
        public int compare(Alarm x, Alarm y) {
            if (x.enabled != y.enabled)
                return x.enabled ? -1 : 1;
            else
                return x.enabled ? Long.compare(x.nextAlarmTime, y.nextAlarmTime) : Long.compare(y.alarmTime, x.alarmTime);
        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        // Removes the history item carried in mObject once the server confirms. Other request ids
        // fall through to the base handling.
        if (requestId == REQUEST_HISTORY_REMOVE) {
            dismissLoadingDialog();
            AlarmHistory history = (AlarmHistory) requestInfo.mObject;
            if (history != null) {
                deleteItem(history);
            }
            UIHelper.shortToast(getActivity(), R.string.alarm_toast_delete_success);
        } else {
            super.onCacheSuccess(requestId, requestInfo, response);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        // On failure the item stays in the list; only the dialog is dismissed and a failure toast
        // shown.
        if (requestId == REQUEST_HISTORY_REMOVE) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.alarm_toast_delete_failure);
        } else {
            super.onCacheFailed(requestId, requestInfo, error);
        }
    }
}
