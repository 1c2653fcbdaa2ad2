/*
 * Fetches pages of the current user's comments through CacheManager, fills each comment with user
 * and ring data from the response's ext maps, stores the comments in SQLite, and then delivers a
 * page read back from the database to the paging base class. A refresh requests the first page. A
 * next page filters on the id of the last loaded comment. Each downloader registers itself as the
 * cache listener, so the reply arrives in its callbacks with the token and page type it was
 * created with.
 */
package com.lannovo.alarm.business;

import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.ItemListResult;
import com.lannovo.alarm.model.ResWithCount;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.GsonUtil;
import com.google.gson.reflect.TypeToken;
import com.hisun.phone.core.voice.util.Log4Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CommentsListBusiness extends BaseExtListBusiness {
    
    @Override
    public Runnable createListDownloader(int token, int pageType) {
        return new CommentsDownloader(token, pageType);
    }
    
    class CommentsDownloader implements Runnable, OnCacheListener {
        int mToken;
        int mPageType;
        /**
         * Null on a refresh and the last loaded comment's id on a next page; queryFromDb uses the
         * same value to choose which stored page to read.
         */
        String mId;
        
        CommentsDownloader(int token, int pageType) {
            this.mToken = token;
            this.mPageType = pageType;
        }

        @Override
        public void run() {
            if (mPageType == PAGE_REFRESH) {
                mId = null;
                CacheManager.getInstance(AlarmApplication.getInstance()).register(0, ApiRequest.getCommentsByUserRequest(Account.getInstance(AlarmApplication.getInstance()).getUid(),
                        null, String.valueOf(getPageSize()), null, null), this);
            } else {
                // The cast is needed because the base list is held here without a type argument.
                // Example: a last comment with id "57" gives the filter "<57".
                Comment comment = (Comment) getLastItem();
                if (comment != null) {
                    mId = comment.mId;
                }
                // older comments than the last loaded one
                String id = null;
                // With an empty list no filter is sent, so the request matches the first page.
                if(!TextUtils.isEmpty(mId)) {
                    id = "<" + mId;
                } 
                CacheManager.getInstance(AlarmApplication.getInstance()).register(0, ApiRequest.getCommentsByUserRequest(Account.getInstance(AlarmApplication.getInstance()).getUid(),
                        null, String.valueOf(getPageSize()), null, id), this);
            }
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
            Log4Util.d("CommentsListBusiness", "onCacheFailed error = " + e.getMessage());
            // No loaded message is sent, so mPageFinish stays false and nextPage does nothing
            // until a refresh.
            getBusinessListener().onError(e.getErrorCode(), e.getMessage());
        }

        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
            String str = (String) response;
            int length = str.length();
            // Splits the logged text so each call holds at most 2000 characters. Example: 4500
            // characters log as 0–2000, 2000–4000 and 4000–4500.
            for (int i = 0; i < length; i += 2000) {
                if (i + 2000 < length) {
                    Log4Util.d("CommentsListBusiness", "onCacheSuccess response = " + str.substring(i, i + 2000));
                } else {
                    Log4Util.d("CommentsListBusiness", "onCacheSuccess response = " + str.substring(i));
                }
            }

            final Item<ResWithCount<List<Comment>>> origResult = (Item<ResWithCount<List<Comment>>>) GsonUtil.fromJson((String) response, new TypeToken<Item<ResWithCount<List<Comment>>>>(){
            }.getType());


            // Only a positive count is treated as data; anything else, including a reply Gson
            // cannot parse, sends an empty page with total 0, which the base class treats as the
            // end of the list.
            if (origResult != null && origResult.result != null && origResult.result.mDatas != null && origResult.result.mCount > 0) {
                if(origResult.ext != null) {
                    if (origResult.ext.mUserMap != null) {
                        // These maps merge into mExt, which lives across pages, so users and rings
                        // from earlier pages stay available.
                        mExt.mUserMap.putAll(origResult.ext.mUserMap);
                    }

                    if (origResult.ext.mRingMap != null) {
                        mExt.mRingMap.putAll(origResult.ext.mRingMap);
                    }
                }
                ResWithCount<List<Comment>> subResult = origResult.result;
                int size = subResult.mDatas.size();
                for(int i = 0; i < size; i++) {
                    Comment temp = subResult.mDatas.get(i);
                    // Comments without a user id are stored without user, ring or read-status
                    // changes.
                    if(temp != null && !TextUtils.isEmpty(temp.mUserId)) {
                        subResult.mDatas.get(i).mUser = mExt.getUser(temp.mUserId);
                        subResult.mDatas.get(i).mReadStatus = 0;
                        // The ring map is keyed by the ring id as a string; on a hit, mRingId is
                        // replaced by the id from the ring record.
                        Ring ring = mExt.mRingMap.get(String.valueOf(temp.mRingId));
                        if(ring != null) {
                            subResult.mDatas.get(i).mRing = ring;
                            subResult.mDatas.get(i).mRingId = ring.mId;
                        }
                    }
                }
                try {
                    // The delivered page is read from the database, not taken from this response;
                    // its total is the number of comments received here.
                    MessageSqliteManager.getInstance().insertComments(subResult.mDatas);
                    queryFromDb(subResult.mDatas.size());
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A database failure reports -1 with an empty message and sends no loaded
                    // message.
                    getBusinessListener().onError(ERROR_CODE_ILLEGAL_RESPONSE, "");
                }
            } else {
                sendResult(new ArrayList<Comment>(), 0);
            }
        }
        
        private void queryFromDb(int count) {
            // On a refresh mId is null, so the first stored page is read.
            List<Comment> dataItems = MessageSqliteManager.getInstance().queryPageComments(getPageSize(), mId);
            sendResult(dataItems, count);
        }
        
        private void sendResult(List<Comment> dataItems, int count) {
            ItemList<Comment> item = new ItemList<Comment>();
            item.errorCode = "ok";
            item.result = new ItemListResult<Comment>();
            item.result.dataItems = dataItems;
            item.result.totalNum = count;
            sendListLoadedMessage(item, mToken, mPageType);
        }
    }
}
