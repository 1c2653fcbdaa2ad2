/*
 * Loads one page of a configurable list request through CacheManager and turns the JSON reply into
 * an ItemList for the base list logic. run() sets a single "idCompare" parameter on the shared
 * request and registers the downloader as the cache listener. A next-page load (page type 0)
 * bounds that parameter by the id of the last loaded item. onCacheSuccess parses the reply, merges
 * its ext maps into the shared mExt, and wraps a single Item as a one-element list. Success, parse
 * failure and cache failure all end in sendListLoadedMessage; the last two send a null list.
 */
package com.lannovo.alarm.business;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.cache.BasicNameValuePair;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.BaseData;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.ItemListResult;
import com.lannovo.alarm.model.Response;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;

public class ListBusiness extends BaseExtListBusiness {

    /**
     * The request whose parameter list run() edits in place, so every downloader created from this
     * object shares and changes it.
     */
    private RequestInfo mRequestInfo;
    /**
     * The type Gson parses replies into; only ItemList and Item results are turned into a list,
     * and any other Response leaves the list null.
     */
    private Type mResponseClassType;

    public ListBusiness(RequestInfo requestInfo, Type responseClassType) {
        mRequestInfo = requestInfo;
        mResponseClassType = responseClassType;
    }

    /**
     * Downloaders read mRequestInfo when run() executes, not when they are created, so runs after
     * this call use the new request.
     */
    public void changeRequestInfo(RequestInfo requestInfo) {
        mRequestInfo = requestInfo;
    }

    @Override
    public Runnable createListDownloader(int token, int pageType) {
        // The token and page type are kept only to be passed back with the result in
        // sendListLoadedMessage.
        return new ListDownloader(token, pageType);
    }
    // list downloader
    class ListDownloader implements Runnable, OnCacheListener {
        int token;
        int pageType;

        ListDownloader(int token, int pageType) {
            this.token = token;
            this.pageType = pageType;
        }

        @Override
        public void run() {
            // Default bound, used for every page type other than 0 and whenever no items are
            // loaded yet.
            String id = "<2147483648";
            // page type 0: load the next page after the last loaded item
            if (pageType == 0 && getDataSize() > 0) {
                // Only a BaseData last item supplies a bound; for example an mId of 120 gives
                // "<120", and any other object keeps the default.
                Object object = getPageDataList().get(getDataSize() - 1);
                if (object instanceof BaseData) {
                    id = "<" + ((BaseData)object).mId;
                }
            }
            // Every earlier "idCompare" entry is removed through the iterator so the request
            // carries exactly one; removing through the list while iterating would throw
            // ConcurrentModificationException.
            if (mRequestInfo.mParams == null) {
                mRequestInfo.mParams = new ArrayList<NameValuePair>();
            } else {
                Iterator<NameValuePair> iter = mRequestInfo.mParams.iterator();
                while(iter.hasNext()){
                    NameValuePair name = iter.next();
                    if (StringUtil.equals(name.getName(), "idCompare")) {
                        iter.remove();
                    }
                }
            }
            mRequestInfo.mParams.add(new BasicNameValuePair("idCompare", id));
            // Registers with request id -1 and this downloader as listener, so the reply arrives
            // in onCacheSuccess or onCacheFailed below.
            CacheManager.getInstance(AlarmApplication.getInstance()).register(-1, mRequestInfo, this);
        }

        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
            ItemList itemList = null;
            MyLog.logD("response: " + response);
            try {
                // A reply that is not a String, or JSON that does not parse, throws here and is
                // caught below, leaving itemList null.
                Response res = (Response)GsonUtil.fromJson((String)response, mResponseClassType);
                // Ext maps are merged into mExt, which outlives one page, and putAll lets newer
                // values replace entries with the same key.
                if (res.ext != null) {
                    if (res.ext.mUserMap != null)
                        mExt.mUserMap.putAll(res.ext.mUserMap);
                    if (res.ext.mCount != null) {
                        if (res.ext.mCount.mRingCommentMap != null)
                            mExt.mCount.mRingCommentMap.putAll(res.ext.mCount.mRingCommentMap);
                        if (res.ext.mCount.mRingFavMap != null)
                            mExt.mCount.mRingFavMap.putAll(res.ext.mCount.mRingFavMap);
                        if (res.ext.mCount.mRingLikeMap != null)
                            mExt.mCount.mRingLikeMap.putAll(res.ext.mCount.mRingLikeMap);
                        if (res.ext.mCount.mRingPlayMap != null)
                            mExt.mCount.mRingPlayMap.putAll(res.ext.mCount.mRingPlayMap);
                        if (res.ext.mCount.mRingUseMap != null)
                            mExt.mCount.mRingUseMap.putAll(res.ext.mCount.mRingUseMap);
                    }
                    if (res.ext.mIsFavMap != null)
                        mExt.mIsFavMap.putAll(res.ext.mIsFavMap);
                    if (res.ext.mIsLikeMap != null)
                        mExt.mIsLikeMap.putAll(res.ext.mIsLikeMap);
                    if (res.ext.mRingMap != null)
                        mExt.mRingMap.putAll(res.ext.mRingMap);
                }

                if (res instanceof ItemList) {
                    itemList = (ItemList)res;
                    // Fills a missing total from the items received; for example totalNum 0 with
                    // 20 items becomes 20.
                    if (itemList.result.totalNum == 0 && itemList.result.dataItems != null)
                        itemList.result.totalNum = itemList.result.dataItems.size();
                } else if (res instanceof Item) {
                    // A single-item reply is wrapped as a list holding just that result, keeping
                    // its error code and message, with totalNum 1.
                    Item item = (Item)res;
                    itemList = new ItemList();
                    itemList.errorCode = item.errorCode;
                    itemList.errorMsg = item.errorMsg;
                    itemList.result = new ItemListResult();
                    itemList.result.dataItems = new ArrayList();
                    itemList.result.dataItems.add(item.result);
                    itemList.result.totalNum = 1;
                }
            } catch (Throwable e) {
                // Any Throwable is logged and swallowed; itemList is sent as it stood when the
                // exception was thrown.
                MyLog.logE("parse json error:" + response);
                MyLog.logE(e.getMessage(), e);
            }
            // Runs after every success callback, so the page always gets an answer, even a null
            // one.
            sendListLoadedMessage(itemList, token, pageType);
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
            // A cache failure is reported as a null list, the same as a parse error.
            sendListLoadedMessage(null, token, pageType);
        }
    };
}
