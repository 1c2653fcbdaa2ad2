/*
 * Shows a paged list of feeds, loaded through a ListBusiness whose request depends on an integer
 * type, and lets the user comment on a feed from an inline input bar. A local broadcast carrying a
 * feed and an optional comment to reply to opens the bar. The send button registers a request with
 * the cache manager, and its result comes back through onCacheSuccess or onCacheFailed under
 * REQUEST_SEND_COMMENT, while other ids go to the parent. On success the new comment is inserted
 * into the feed locally, and the list is reloaded only when the response cannot be parsed. After
 * each load, onDataLoaded links every comment to its users and to the comment it answers.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.FeedAdapter;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FeedListFragment extends BaseListFragment {

    /**
     * Action of the local broadcast that opens the comment bar; the intent carries the target Feed
     * under "extra_id" and the optional Comment being replied to under "extra_data".
     */
    public static final String ACTION_SEND_COMMENT = "FeedListFragment.action.SEND_COMMENT";

    /**
     * Id under which the send request is registered with the cache manager, so its callbacks can
     * be told apart from the list loads handled by the parent.
     */
    private static final int REQUEST_SEND_COMMENT = 1;


    private ListBusiness mListBusiness;

    private FeedAdapter mAdapter;

    /**
     * List type: 4 selects the nearby list, and any other value is passed straight to the feed
     * list request.
     */
    private int mType;

    private View mInputCommentRootView;

    private EditText mInputCommentEdit;

    private Button mSendCommentButton;

    /**
     * Target feed and reply target, set by the last ACTION_SEND_COMMENT broadcast; sendComment
     * reads them, so a broadcast must open the bar before a send. A null mReplyToComment means a
     * top-level comment.
     */
    private Feed mCommentFeed;

    private Comment mReplyToComment;

    /**
     * Text of the pending send, kept so onCacheSuccess can fill in the returned comment's content.
     */
    private String mCommentContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getInt("extra_id");
        mListBusiness = new ListBusiness(getRequestInfo(mType), new TypeToken<ItemList<Feed>>() {
        }.getType());
        mListBusiness.setBusinessListener(this);
        // The adapter is given the business object's page list and ext, so after feeds in that
        // list are changed, notifyDataSetChanged is enough to redraw them.
        mAdapter = new FeedAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND_COMMENT);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance.
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SEND_COMMENT)) {
                mCommentFeed = (Feed) intent.getSerializableExtra("extra_id");
                mReplyToComment = (Comment) intent.getSerializableExtra("extra_data");
                changeInputCommentViewState(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    /**
     * Reads the account's longitude and latitude when called, so each call for type 4, including
     * one from changeType, uses the location current at that moment.
     */
    private RequestInfo getRequestInfo(int type) {
        RequestInfo requestInfo;
        // type 4 lists the feeds near the account's location
        if (type == 4) {
            requestInfo = ApiRequest.getFeedNearbyListRequest(getAccount().getLongitude(), getAccount().getLatitude());
        } else {
            requestInfo = ApiRequest.getFeedListRequest(type);
        }
        return requestInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, null);
        setupViews(inflater, view);
        return view;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, final View rootView) {
        super.setupViews(inflater, rootView);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header views, so the header count is subtracted to get the
                // index in the page data; with one header, position 1 maps to item 0.
                int listPosition = position - getListView().getHeaderViewsCount();
                Feed item = (Feed) getListBusiness().getPageDataList().get(listPosition);
                // Feeds of type "P" open the photo detail screen; every other feed opens the ring
                // detail of its ring. Both screens receive the shared ext.
                if (StringUtil.equals(item.mType, "P")) {
                    FeedPhotoDetailActivity.launch(getActivity(), item, getListBusiness().getExt());
                } else {
                    RingDetailActivity.launch(getActivity(), item.getRing(), getListBusiness().getExt());
                }
            }
        });
        getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state other than idle, whether dragging or flinging, hides the
                // comment bar and the keyboard.
                if (scrollState != SCROLL_STATE_IDLE) {
                    changeInputCommentViewState(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mInputCommentRootView = rootView.findViewById(R.id.input_comment_root);
        mInputCommentEdit = (EditText) rootView.findViewById(R.id.input_comment_edit);
        mSendCommentButton = (Button) rootView.findViewById(R.id.send_comment_btn);
        mSendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    @Override
    public void setupData(boolean refresh) {
        // A refresh, including the one changeType triggers, closes any open comment bar before the
        // reload.
        if (refresh) {
            changeInputCommentViewState(false);
        }
        super.setupData(refresh);
    }

    /**
     * Showing clears the old text, focuses the field and raises the keyboard; hiding sets the bar
     * to GONE and lowers the keyboard.
     */
    private void changeInputCommentViewState(boolean show) {
        if (show) {
            mInputCommentRootView.setVisibility(View.VISIBLE);
            mInputCommentEdit.setText(null);
            mInputCommentEdit.requestFocus();
            GlobalUtil.showKeyboard(getActivity());
        } else {
            mInputCommentRootView.setVisibility(View.GONE);
            GlobalUtil.hideKeyboard(getActivity());
        }
    }

    private void sendComment() {
        String content = StringUtil.strip(mInputCommentEdit.getText().toString());
        // Text that is empty after stripping only shows a toast, and no request is made.
        if (StringUtil.isEmpty(content)) {
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_input_comment);
        } else {
            showLoadingDialog(getString(R.string.ring_detail_dialog_comment_sending));
            // The reply target's id is sent only when the bar was opened to reply; otherwise null
            // makes the comment top-level on mCommentFeed.
            String replyToCommentId = null;
            if (mReplyToComment != null) {
                replyToCommentId = mReplyToComment.mCommentId;
            }
            mCommentContent = content;
            RequestInfo requestInfo = ApiRequest.getSendRingComment(mCommentFeed.mFeedId, content, replyToCommentId);
            getCacheManager().register(REQUEST_SEND_COMMENT, requestInfo, this);
        }
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo requestInfo, Object data) {
        if (id == REQUEST_SEND_COMMENT) {
            dismissLoadingDialog();
            changeInputCommentViewState(false);
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_success);
            // If the response cannot be parsed into a comment, the whole list is refreshed instead
            // of the comment being inserted locally.
            Item<Comment> item = ApiResponse.getComment((String) data);
            if (item == null || item.result == null) {
                refresh();
            } else {
                Comment comment = item.result;
                // The author is looked up in the list's ext first, falling back to the logged-in
                // account's user.
                comment.mUser = getListBusiness().getExtUser(comment.mUserId);
                if (comment.mUser == null) {
                    comment.mUser = getAccount().getUser();
                }
                // The content comes from the text that was sent, not from the response.
                comment.mContent = mCommentContent;
                // Reply fields are filled only for a reply: the replied-to user comes from ext or
                // else from the replied comment's own user, and the reply links to that comment
                // object.
                if (mReplyToComment != null) {
                    comment.mReplyToUser = getListBusiness().getExtUser(comment.mReplyToUserId);
                    if (comment.mReplyToUser == null) {
                        comment.mReplyToUser = mReplyToComment.mUser;
                    }
                    comment.mReplyToId = mReplyToComment.mCommentId;
                    comment.mReplyTo = mReplyToComment;
                }
                if (mCommentFeed.mCommentList == null) {
                    mCommentFeed.mCommentList = new ArrayList<>();
                }
                // Inserted at index 0 so the new comment shows first; the feed's comment count in
                // ext is raised only when that count object exists.
                mCommentFeed.mCommentList.add(0, comment);
                if (getListBusiness().getExtCount() != null) {
                    getListBusiness().getExtCount().increaseCommentCount(mCommentFeed.mFeedId);
                }
                getAdapter().notifyDataSetChanged();
            }
        } else {
            super.onCacheSuccess(id, requestInfo, data);
        }
    }

    @Override
    public void onCacheFailed(int id, RequestInfo requestInfo, CacheException exception) {
        if (id == REQUEST_SEND_COMMENT) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_failure);
        } else {
            super.onCacheFailed(id, requestInfo, exception);
        }
    }

    /**
     * Returns true when the back press was used to close an open comment bar, and false to let the
     * caller handle it.
     */
    public boolean onBackPressed() {
        if (mInputCommentRootView.getVisibility() == View.VISIBLE) {
            changeInputCommentViewState(false);
            getAdapter().notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Swaps the request for the new type and reloads with refresh set, which also closes the
     * comment bar.
     */
    public void changeType(int type) {
        mType = type;
        mListBusiness.changeRequestInfo(getRequestInfo(type));
        setupData(true);
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentType() {
        return mType;
    }

    @Override
    public void onDataLoaded() {
        // For each loaded feed, fills each comment's user, its reply-to user when an id is
        // present, and the comment it replies to, before handing on to the parent's onDataLoaded.
        for (int i = 0; i < getListBusiness().getDataSize(); i++) {
            Feed feed = (Feed) getListBusiness().getPageDataList().get(i);
            if (feed != null && feed.mCommentList != null) {
                for (Comment comment : feed.mCommentList) {
                    comment.mUser = getListBusiness().getExtUser(comment.mUserId);
                    if (StringUtil.isNotEmpty(comment.mReplyToUserId)) {
                        comment.mReplyToUser = getListBusiness().getExtUser(comment.mReplyToUserId);
                    }
                    if (StringUtil.isNotEmpty(comment.mReplyToId)) {
                        comment.mReplyTo = findComment(comment.mReplyToId);
                    }
                }
            }
        }
        super.onDataLoaded();
    }

    /**
     * Linear search through the comments of every loaded feed, returning the first whose id
     * matches; it returns null when no loaded comment matches, so a reply to an unloaded comment
     * keeps a null mReplyTo.
     */
    private Comment findComment(String commentId) {
        for (int i = 0; i < getListBusiness().getDataSize(); i++) {
            Feed feed = (Feed) getListBusiness().getPageDataList().get(i);
            if (feed.mCommentList != null) {
                for (Comment comment : feed.mCommentList) {
                    if (StringUtil.equals(comment.mCommentId, commentId)) {
                        return comment;
                    }
                }
            }
        }
        return null;
    }

}
