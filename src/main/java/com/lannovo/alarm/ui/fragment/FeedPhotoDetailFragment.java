/*
 * Shows one feed's photo detail as a list header above a paged list of that feed's comments, with
 * an inline bar for posting a comment or a reply. The feed comes from the "extra_data" argument
 * when present; otherwise it is fetched by id under REQUEST_FEED once the activity is created. The
 * comment list is loaded through a ListBusiness keyed by the feed id. Sending registers
 * REQUEST_SEND_COMMENT with the cache manager, and on success the whole comment list is refreshed.
 * Both ids are handled in the cache callbacks, and any other id goes to the parent.
 */
package com.lannovo.alarm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Ext;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.CommentAdapter;
import com.lannovo.alarm.ui.view.item.FeedPhotoDetailView;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.google.gson.reflect.TypeToken;

public class FeedPhotoDetailFragment extends BaseListFragment {

    /**
     * Cache request ids: 1 for posting a comment, 2 for fetching the feed itself.
     */
    private static final int REQUEST_SEND_COMMENT = 1;

    private static final int REQUEST_FEED = 2;


    private View mInputCommentRootView;

    private EditText mInputCommentEdit;

    private Button mSendCommentButton;

    private CommentAdapter mAdapter;

    private ListBusiness mListBusiness;

    private TextView mCommentTotalCountTextView;

    private Feed mData;

    private Ext mExt;

    private String mFeedId;

    /**
     * Id of the comment being answered: set from a clicked comment, and reset to null by the
     * header's comment action for a top-level comment.
     */
    private String mSendCommentReplyToId;

    private FeedPhotoDetailView mPhotoDetailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = (Feed) getArguments().getSerializable("extra_data");
        mExt = (Ext) getArguments().getSerializable("extra_ext");
        // The "extra_id" argument is used only when no Feed object was passed; a passed feed's own
        // id takes precedence.
        mFeedId = getArguments().getString("extra_id");
        if (mData != null) {
            mFeedId = mData.mFeedId;
        }
        mListBusiness = new ListBusiness(ApiRequest.getRingDetailCommentListRequest(mFeedId), new TypeToken<ItemList<Comment>>() {
        }.getType());
        mListBusiness.setBusinessListener(this);
        mAdapter = new CommentAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt());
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
        mPhotoDetailView = new FeedPhotoDetailView(getActivity());
        mPhotoDetailView.setOnDetailListener(new FeedPhotoDetailView.OnDetailListener() {
            @Override
            public void onComment() {
                // A user who is not logged in is sent to login instead of getting the comment bar.
                if (!Account.getInstance(getActivity()).isLogin()) {
                    startLogin();
                } else {
                    mSendCommentReplyToId = null;
                    changeInputCommentViewState(true);
                }
            }
        });
        // Headers are added unselectable and before setAdapter, and onItemClick subtracts their
        // count; with these two headers plus any from the parent, the first comment sits at
        // getHeaderViewsCount().
        getListView().addHeaderView(mPhotoDetailView, null, false);
        View headerView = inflater.inflate(R.layout.include_ring_detail_comment_header,
                null);
        mCommentTotalCountTextView = (TextView) headerView.findViewById(R.id.comment_total_count_txt);
        getListView().addHeaderView(headerView, null, false);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int listPosition = position - getListView().getHeaderViewsCount();
                Comment comment = (Comment) getListBusiness().getPageDataList().get(listPosition);
                // Clicking a comment opens the bar as a reply to that comment.
                mSendCommentReplyToId = comment.mCommentId;
                changeInputCommentViewState(true);
            }
        });
        getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    changeInputCommentViewState(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        getListView().setAdapter(mAdapter);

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
        if (StringUtil.isEmpty(content)) {
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_input_comment);
        } else {
            showLoadingDialog(getString(R.string.ring_detail_dialog_comment_sending));
            // A null reply id posts a top-level comment on the feed.
            RequestInfo requestInfo = ApiRequest.getSendRingComment(mFeedId, content, mSendCommentReplyToId);
            getCacheManager().register(REQUEST_SEND_COMMENT, requestInfo, this);
        }
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo requestInfo, Object data) {
        if (id == REQUEST_SEND_COMMENT) {
            dismissLoadingDialog();
            changeInputCommentViewState(false);
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_success);
            // The list is reloaded after a send, so the new comment and the total count come from
            // the server.
            refresh();
        } else if (id == REQUEST_FEED) {
            Item<Feed> item = ApiResponse.getFeedDetail((String) data);
            // The fetched feed is used only when the result and its ext are both present;
            // otherwise the header is left empty.
            if (item != null && item.result != null && item.ext != null) {
                mFeedDataLoaded = true;
                mData = item.result;
                mExt = item.ext;
                // The feed's author is resolved from the fetched ext by user id.
                if (StringUtil.isNotEmpty(mData.mUserId) && mExt != null) {
                    mData.mUser = mExt.getUser(mData.mUserId);
                }
                setFeedData();
            }
            System.out.println("===========" + data);
        } else {
            super.onCacheSuccess(id, requestInfo, data);
        }
    }

    /**
     * True once the feed shown in the header is in place, and false while it is being fetched.
     */
    private volatile boolean mFeedDataLoaded;

    @Override
    public void onCacheFailed(int id, RequestInfo requestInfo, CacheException exception) {
        if (id == REQUEST_SEND_COMMENT) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.ring_detail_toast_send_comment_failure);
        } else if (id == REQUEST_FEED) {
            // A failed feed fetch calls changeErrorViewState(false) instead of passing to the
            // parent's handler.
            changeErrorViewState(false);
        } else {
            super.onCacheFailed(id, requestInfo, exception);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so mPhotoDetailView already exists; without a passed feed,
        // the feed is fetched with the ring request for mFeedId.
        if (mData == null) {
            mFeedDataLoaded = false;
            getCacheManager().register(REQUEST_FEED, ApiRequest.getRingRequest(mFeedId), this);
        } else {
            mFeedDataLoaded = true;
            setFeedData();
        }
    }

    /**
     * Pushes the current ext and feed into the header view, either right away when the feed came
     * in the arguments or after REQUEST_FEED succeeds.
     */
    private void setFeedData() {
        mPhotoDetailView.setExt(mExt);
        mPhotoDetailView.setData(0, mData);
    }

    /**
     * Left empty, so the parent's empty-state handling is not applied and the header views stay
     * visible when there are no comments.
     */
    @Override
    public void changeEmptyViewState(boolean hasData) {
    }

    /**
     * Returns true when the back press only closed the comment bar.
     */
    public boolean onBackPressed() {
        if (mInputCommentRootView.getVisibility() == View.VISIBLE) {
            changeInputCommentViewState(false);
            return true;
        }
        return false;
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onDataLoaded() {
        // For each loaded comment, fills its user, its reply-to user when an id is present, and
        // the comment it replies to, then shows the server's total comment count in the header
        // before handing on to the parent.
        for (int i = 0; i < getListBusiness().getDataSize(); i++) {
            Comment comment = (Comment) getListBusiness().getPageDataList().get(i);
            comment.mUser = getListBusiness().getExtUser(comment.mUserId);
            if (StringUtil.isNotEmpty(comment.mReplyToUserId)) {
                comment.mReplyToUser = getListBusiness().getExtUser(comment.mReplyToUserId);
            }
            if (StringUtil.isNotEmpty(comment.mReplyToId)) {
                comment.mReplyTo = findComment(comment.mReplyToId);
            }
        }

        mCommentTotalCountTextView.setText(getString(R.string.ring_detail_total_comment, getListBusiness().getTotalNum()));
        super.onDataLoaded();
    }

    /**
     * Linear search through the loaded comments only, returning the first matching id or null.
     */
    private Comment findComment(String commentId) {
        for (int i = 0; i < getListBusiness().getDataSize(); i++) {
            Comment comment = (Comment) getListBusiness().getPageDataList().get(i);
            if (StringUtil.equals(comment.mCommentId, commentId)) {
                return comment;
            }
        }
        return null;
    }
}
