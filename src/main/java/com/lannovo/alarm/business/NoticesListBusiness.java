/*
 * Loads pages of notices from the server, fills each one in from shared lookup maps, stores them
 * in the message database and then delivers a page read back from that database. Page type 1
 * restarts from the top; other page types ask the server for notices after the id of the last
 * loaded notice. mId carries that id from run() to queryFromDb(), so the server request and the
 * database query use the same bound. Replies are parsed into a counted notice list, and users and
 * rings from its ext are merged into mExt before each notice is filled in. Empty or unusable
 * replies deliver an empty page; a database error goes to the listener's onError instead.
 */
package com.lannovo.alarm.business;

import android.content.Context;
import android.text.TextUtils;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.ItemListResult;
import com.lannovo.alarm.model.Notice;
import com.lannovo.alarm.model.ResWithCount;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.GsonUtil;
import com.google.gson.reflect.TypeToken;
import com.hisun.phone.core.voice.util.Log4Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticesListBusiness extends BaseExtListBusiness {

    /**
     * Maps a notice type to display text that replaces the notice content; for example type "kiss"
     * gets the kiss_to_you string, and types not in the map keep the content from the server.
     */
    private Map<String, String> mContentsMap;

    public NoticesListBusiness() {
        Context context = AlarmApplication.getInstance();
        mContentsMap = new HashMap<String, String>();
        mContentsMap.put("ogle", context.getString(R.string.wink_to_you));
        mContentsMap.put("laugh", context.getString(R.string.smile_to_you));
        mContentsMap.put("kiss", context.getString(R.string.kiss_to_you));
        mContentsMap.put("alarm", context.getString(R.string.alarm_tip));
        mContentsMap.put("like", context.getString(R.string.like_tip));
    }

    @Override
    public Runnable createListDownloader(int token, int pageType) {
        Log4Util.d("bbbbbbbb. createListDownloader. token = " + token + ", page type = " + pageType);
        return new NoticesDownloader(token, pageType);
    }

    class NoticesDownloader implements Runnable, OnCacheListener {

        /**
         * Id of the last loaded notice; it stays null on a reload, so both the request and
         * queryFromDb start at the top.
         */
        String mId;
        int mToken;
        int mPageType;

        NoticesDownloader(int token, int pageType) {
            Log4Util.d("bbbbbbbb. NoticesDownloader. token = " + token + ", page type = " + pageType);
            mToken = token;
            mPageType = pageType;
        }

        @Override
        public void run() {
            Log4Util.d("bbbbbbbb. run. token = " + mToken + ", page type = " + mPageType);
            // page type 1: reload from the first page
            if (mPageType == 1) {
                mId = null;
                // Request id 1, a page of getPageSize() notices, and no id bound.
                CacheManager.getInstance(AlarmApplication.getInstance()).register(
                        1, ApiRequest
                                .getNoticesByUserRequest(null,
                                        String.valueOf(getPageSize()), null, null), this);
            } else {
                // If nothing is loaded yet, or the last item is null, mId keeps its old value and
                // the request has no bound when that value is empty.
                if (getDataSize() > 0) {
                    // The last item is cast to Notice; any other type would throw here.
                    Notice notice = (Notice) getLastItem();
                    if (notice != null) {
                        mId = notice.mId;
                    }
                }
                String idCompare = null;
                if (!TextUtils.isEmpty(mId)) {
                    // For example, mId "57" becomes the bound "<57".
                    idCompare = "<" + mId;
                }
                CacheManager.getInstance(AlarmApplication.getInstance()).register(
                        1,
                        ApiRequest.getNoticesByUserRequest(null,
                                String.valueOf(getPageSize()), null, idCompare), this);
            }
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
            // Failure is reported like a parse error, as a null list, which ends the page.
            Log4Util.d("CommentsListBusiness", "onCacheFailed error = " + error.getMessage());
            sendListLoadedMessage(null, mToken, mPageType);
        }

        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
            String json = (String) response;
            int length = json.length();
            // Logs the reply in 2000-character slices; a 4500-character reply prints characters 0
            // to 2000, 2000 to 4000, then 4000 to the end.
            for (int i = 0; i < length; i += 2000) {
                if (i + 2000 < length)
                    Log4Util.d("NoticesListBusiness", "onCacheSuccess response = "
                            + json.substring(i, i + 2000));
                else
                    Log4Util.d("NoticesListBusiness", "onCacheSuccess response = "
                            + json.substring(i));
            }

            // The TypeToken keeps the nested generic type so Gson builds Notice objects, not plain
            // maps.
            Item<ResWithCount<List<Notice>>> orignResult = (Item<ResWithCount<List<Notice>>>) GsonUtil.fromJson(
                    (String) response, new TypeToken<Item<ResWithCount<List<Notice>>>>() {
                    }.getType());
            // A null reply, a missing list, or an mCount of zero or less delivers an empty page
            // with total 0 and skips the database, even if mDatas holds notices.
            if (orignResult == null
                    || orignResult.result == null
                    || orignResult.result.mDatas == null
                    || orignResult.result.mCount <= 0) {
                sendResult(new ArrayList<Notice>(), 0);
            } else {
                // Users and rings are merged first so that the getUser and mRingMap lookups below
                // can find entries from this reply.
                if (orignResult.ext != null) {
                    if (orignResult.ext.mUserMap != null)
                        mExt.mUserMap.putAll(orignResult.ext.mUserMap);
                    if (orignResult.ext.mRingMap != null)
                        mExt.mRingMap.putAll(orignResult.ext.mRingMap);
                }
                ResWithCount<List<Notice>> result = orignResult.result;
                int count = result.mDatas.size();
                for (int i = 0; i < count; i++) {
                    Notice tmp = result.mDatas.get(i);
                    // Null notices and notices without a user id are left as parsed, but they are
                    // still passed to insertNotices below.
                    if (tmp != null && !TextUtils.isEmpty(tmp.mUserId)) {
                        result.mDatas.get(i).mUser = mExt.getUser(tmp.mUserId);
                        result.mDatas.get(i).mPlayStatus = 0;
                        if (mContentsMap.containsKey(tmp.mType)) {
                            result.mDatas.get(i).mContent = mContentsMap.get(tmp.mType);
                        }
                        // When the ring is found in the merged map it is attached and mRingId is
                        // set to that ring's own id; otherwise both keep their parsed values.
                        Ring ring = mExt.mRingMap.get(tmp.mRingId);
                        if (ring != null) {
                            result.mDatas.get(i).mRing = ring;
                            result.mDatas.get(i).mRingId = ring.mId;
                        }
                    }
                }

                try {
                    // The delivered page is read back from the database, not taken from the parsed
                    // list; its total is the number of notices parsed from this reply.
                    MessageSqliteManager.getInstance().insertNotices(result.mDatas);
                    queryFromDb(result.mDatas.size());
                } catch (SQLException e) {
                    e.printStackTrace();
                    // On a database error, onError(-1, "") is called and no list message is sent
                    // for this token.
                    getBusinessListener().onError(-1, "");
                }
            }
        }

        // query from message sqlite
        private void queryFromDb(int count) {
            // Reads getPageSize() notices bounded by mId, the same bound used for the server
            // request; a null mId reads from the top.
            List<Notice> notices = MessageSqliteManager.getInstance().queryPageNotices(getPageSize(), mId);
            sendResult(notices, count);
        }

        // wrap the notices in an item list and deliver it
        private void sendResult(List<Notice> notices, int count) {
            // Wraps the notices with error code "ok" and the given count as totalNum, then sends
            // them with this downloader's token and page type.
            ItemList<Notice> itemList = new ItemList<Notice>();
            itemList.errorCode = "ok";
            itemList.result = new ItemListResult<Notice>();
            itemList.result.dataItems = notices;
            itemList.result.totalNum = count;
            sendListLoadedMessage(itemList, mToken, mPageType);
        }
    }

}
