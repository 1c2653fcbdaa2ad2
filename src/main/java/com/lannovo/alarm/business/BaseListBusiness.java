/*
 * Keeps an accumulating, paged list of items and drives its loading. nextPage and refreshPage take
 * a new token and hand a subclass-built downloader to BusinessThreadManager, and that downloader
 * reports back through sendListLoadedMessage. handleMessage accepts only the reply that carries
 * the latest token. It then clears the list on a refresh, appends the new items, advances the page
 * number and sets the end flag before calling the listener. mPageFinish blocks a second next-page
 * load while one is pending.
 */
package com.lannovo.alarm.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.util.SafeHandler;
import com.lannovo.alarm.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListBusiness<T> implements Handler.Callback {
    public static final int FIRST_PAGE = 1;
    public static final int ERROR_CODE_ILLEGAL_RESPONSE = -1;

    public static final int PAGE_NEXT = 0;
    public static final int PAGE_REFRESH = 1;

    protected final int MSG_LIST_LOADED = -10;

    private SafeHandler mHandler;

    private ListBusinessListener mListener;

    private int mToken;
    protected int mTotalNum;
    protected int mPageNum = FIRST_PAGE;
    private boolean mReachEnd;
    private boolean mPageFinish = true;
    private int mPageSize = 20;

    private List<T> mPageDataList = new ArrayList<T>();

    private Object mResponseData;

    public BaseListBusiness() {
        // The handler is bound to the main looper, so replies that are posted here reach the
        // listener on the UI thread.
        mHandler = new SafeHandler(Looper.getMainLooper(), this);
    }

    public void setPageSize(int size) {
        mPageSize = size;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * The end is reported only while no load is pending, so a refresh in flight hides an earlier
     * end.
     */
    public boolean isReachEnd() {
        return mReachEnd && mPageFinish;
    }

    public void setReachEnd(boolean reachEnd) {
        mReachEnd = reachEnd;
    }

    public boolean isPageFinish() {
        return mPageFinish;
    }

    public void setPageFinish(boolean pageFinish) {
        mPageFinish = pageFinish;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum){
        mPageNum = pageNum;
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    public void addPageData(T data) {
        mPageDataList.add(data);
    }

    public void addPageData(int index, T data) {
        mPageDataList.add(index, data);
    }

    public void addPageData(Collection<T> data) {
        mPageDataList.addAll(data);
    }

    public List<T> getPageDataList() {
        return mPageDataList;
    }

    public T getFirstItem() {
        int size = getDataSize();
        return size > 0 ? mPageDataList.get(0) : null;
    }

    public T getLastItem() {
        int size = getDataSize();
        return size > 0 ? mPageDataList.get(size-1) : null;
    }

    public int getDataSize() {
        return mPageDataList.size();
    }

    public void removeData(T data) {
        if (!mPageDataList.isEmpty()) {
            mPageDataList.remove(data);
        }
    }

    public void setBusinessListener(ListBusinessListener l) {
        mListener = l;
    }

    public ListBusinessListener getBusinessListener() {
        return mListener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LIST_LOADED:
                // A reply carrying an older token is dropped but still counts as handled. Example:
                // if a refresh takes token 4 while token 3 is pending, the late reply for 3 is
                // ignored and mPageFinish stays false until 4 arrives.
                if (msg.arg1 == mToken) {
                    setPageFinish(true);
                    ItemList<T> response = (ItemList<T>) msg.obj;
                    if (response == null) {
                        if (getBusinessListener() != null) {
                            getBusinessListener().onError(-4, "pageData is null.");
                        }
                        return true;
                    }
                    if (StringUtil.equals(response.errorCode, "ok")) {
                        if (msg.arg2 == PAGE_REFRESH) {
                            mPageDataList.clear();
                        }
                        // A null result or a total of zero ends the list; on a refresh the list
                        // was cleared just above, so the listener sees it empty.
                        if (response.result == null || response.result.dataItems == null || response.result.totalNum == 0) {
                            //this is end, no_data.
                            setReachEnd(true);
                            if (getBusinessListener() != null) {
                                getBusinessListener().onDataLoaded();
                                getBusinessListener().onLoadFinish();
                            }
                            return true;
                        }
                        mTotalNum = response.result.totalNum;
                        addPageData(response.result.dataItems);
                        // This tests the whole accumulated list rather than this page, so an empty
                        // page after earlier pages still advances the page number.
                        if(mPageDataList.size() > 0) {
                            mPageNum++;
                            setReachEnd(false);
                            if (getBusinessListener() != null) {
                                getBusinessListener().onDataLoaded();
                            }
                        } else {
                            if (getBusinessListener() != null) {
                                getBusinessListener().onDataLoaded(); 
                            }
                            setReachEnd(true);
                            if (getBusinessListener() != null) {
                                getBusinessListener().onLoadFinish();
                            }
                        }
                    } else {
                        if (getBusinessListener() != null) {
                            // A non-ok reply leaves the list and page number as they were and
                            // reports code 1001 with the server's message.
                            getBusinessListener().onError(1001, response.errorMsg);
                        }
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }

    protected void sendListLoadedMessage(ItemList<T> response, int token, int pageType) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_LIST_LOADED);
            msg.obj = response;
            msg.arg1 = token;
            msg.arg2 = pageType;
            
            // A calling thread that has its own Looper handles the reply at once on that thread;
            // plain pool threads have none, so the reply is posted to the main-looper handler.
            if (Looper.myLooper() != null) {
                handleMessage(msg);
            } else {
                msg.sendToTarget();
            }
        }
    }

    /**
     * Afterwards the list is null, so no list method may be called on this object again.
     */
    public void destory() {
        mListener = null;
        if (mHandler != null) {
            mHandler.destroy();
            mHandler = null;
        }
        mPageDataList.clear();
        mPageDataList = null;
    }

    protected void setResponseData(Object object) {
        mResponseData = object;
    }

    public Object getResponseData() {
        return mResponseData;
    }

    /**
     * Synchronized so that two requests never receive the same token.
     */
    protected synchronized int generateToken() {
        return ++mToken;
    }

    public void nextPage() {
        // A load starts only when none is pending and the end is not reached; at the end the
        // listener gets only onLoadFinish, and while a load is pending the call does nothing.
        if (!isReachEnd() && isPageFinish()) {
            setPageFinish(false);
            BusinessThreadManager.exec(createListDownloader(generateToken(), PAGE_NEXT));
            if (getBusinessListener() != null) {
                getBusinessListener().onStartLoad();
            }
        } else if (isReachEnd()) {
            if (getBusinessListener() != null) {
                getBusinessListener().onLoadFinish();
            }
        }
    }

    public void refreshPage() {
        // A refresh starts even while a load is pending, and its new token supersedes that load;
        // the page number and total are reset before the downloader runs, so it sees the first
        // page.
        setPageFinish(false);
        mPageNum = FIRST_PAGE;
        mTotalNum = 0;

        BusinessThreadManager.exec(createListDownloader(generateToken(), PAGE_REFRESH));
        if (getBusinessListener() != null) {
            getBusinessListener().onStartLoad();
        }
    }

    /**
     * The returned task must end in sendListLoadedMessage with this token and page type; otherwise
     * mPageFinish stays false and nextPage never starts another load.
     */
    public abstract Runnable createListDownloader(int token, int pageType);
}
