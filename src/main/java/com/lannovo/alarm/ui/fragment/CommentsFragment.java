/*
 * Shows the user's received comments as a list and runs the actions offered on each one. The list
 * comes from a CommentsListBusiness, and the adapter is built over that business's own page list,
 * so both work on the same items. Tapping a row marks it read and opens a bottom dialog to reply,
 * delete, chat with the author or toggle the blacklist. The chosen row is kept in mClickedComment,
 * which also survives instance-state saving. Each action is sent as a RequestInfo registered with
 * the cache manager under one of four request ids, and onCacheSuccess and onCacheFailed branch on
 * that id to update SQLite, the adapter and the toasts.
 */
package com.lannovo.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.BaseExtListBusiness;
import com.lannovo.alarm.business.CommentsListBusiness;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.group.baseui.CCPEditText;
import com.lannovo.alarm.ccp.group.baseui.CCPTextView;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.dialog.BottomDialog;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;
import com.hisun.phone.core.voice.util.Log4Util;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 评论相关
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class CommentsFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // Request ids passed to register and read back in onCacheSuccess and onCacheFailed to tell the
    // four actions apart, so the four values must stay distinct.
    private static final int REQUEST_ADD_BLACKLIST = 1;

    private static final int REQUEST_REPLY_COMMENT = 2;

    private static final int REQUEST_DELETE_COMMENT = 3;

    private static final int REQUEST_ID_CANCEL_BLACKLIST = 4;

    // Created in onCreate before the adapter, because the adapter is handed this object's page
    // data list and shares it.
    private CommentsListBusiness mListBusiness;

    private CommentsAdapter mCommentsAdapter;

    // The row most recently tapped, and the target of reply and blacklist actions. It is stored
    // under the key "mClickedComment" in onSaveInstanceState and read back in onCreate, so a
    // pending reply still has its target after recreation.
    private Comment mClickedComment;

    // Inline reply panel, hidden until "reply" is chosen in the bottom dialog. onBackPressed uses
    // its visibility to decide whether back is consumed.
    private View mReplyLayout;

    private CCPEditText mReplyEditText;

    private Button mReplySendBtn;

    // Shown for reply and blacklist requests but not for delete, and dismissed in both cache
    // callbacks whatever the request id.
    private Dialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListBusiness = new CommentsListBusiness();
        mListBusiness.setBusinessListener(this);
        mCommentsAdapter = new CommentsAdapter(getActivity(), mListBusiness.getPageDataList());

        // Restores the tapped comment saved by onSaveInstanceState, so a reply sent after
        // recreation still targets the right comment.
        if (savedInstanceState != null && savedInstanceState.containsKey("mClickedComment")) {
            mClickedComment = (Comment) savedInstanceState.getSerializable("mClickedComment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_comments, null);
        setupViews(inflater, root);

        // getListView is used only after setupViews has processed the inflated root.
        getListView().setAdapter(mCommentsAdapter);
        getListView().setOnItemClickListener(this);

        mReplyLayout = root.findViewById(R.id.reply_comment_layout);
        mReplyEditText = (CCPEditText) mReplyLayout.findViewById(R.id.reply_comment_content_et);
        mReplySendBtn = (Button) mReplyLayout.findViewById(R.id.reply_comment_send_btn);
        mReplySendBtn.setOnClickListener(this);
        // A tap on the reply panel outside the send button closes the panel through onBackPressed.
        mReplyLayout.setOnClickListener(this);


        setEmptyViewIcon(R.drawable.ic_empty_comment);
        setEmptyViewText(R.string.comment_empty_tip);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts cancellation of the new-comment tip of type "type_comment" each time the
        // screen is resumed.
        MessageTipHelper.sendBroadcast("cxwx.action.CANCEL_NEW_TIP", "message", 0, "type_comment");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {

        Log4Util.d("######. onItemClick. position = " + position);
        // The item comes from the adapter the list itself reports, so that position is resolved
        // against that adapter.
        Comment c = (Comment) ((Adapter) parent.getAdapter())
                .getItem(position);
        mClickedComment = c;
        //当前点击item置为已读
        mClickedComment.mReadStatus = 4;
        // mReadStatus is passed straight to setVisibility of the row's new-comment tip in getView.
        // The value 4 equals View.INVISIBLE, so after this refresh the tip is hidden.
        getAdapter().notifyDataSetChanged();

        // The action dialog is offered only when the comment has an author id. For other rows the
        // read mark is kept only in memory and not written to SQLite.
        if (mClickedComment != null && !TextUtils.isEmpty(mClickedComment.mUserId)) {
            final BottomDialog dialog = new BottomDialog(getActivity());
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    switch (v.getId()) {
                        case R.id.bottom_dialog_message:
                            CcpChatController.toChatWith(getActivity(), mClickedComment.mUser);
                            break;

                        case R.id.bottom_dialog_blacklist:
                            // Passes true to add the author when not yet blacklisted and false to
                            // remove, matching the label chosen for this entry at setData.
                            addBlacklistOr(mClickedComment.mUserId, !mClickedComment.isInBlack());
                            break;

                        case R.id.bottom_dialog_re_comment:
                            // The panel setup is posted to run 100 ms later on the reply layout's
                            // message queue rather than inside this click handler.
                            mReplyLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Hint is the reply_tip text formatted with the author's
                                    // nickname, or with the user id when there is no nickname,
                                    // followed by the original content if any. For example,
                                    // nickname "Ann" and content "nice" give the formatted tip
                                    // followed directly by "nice".
                                    String replyTip = "";
                                    if (mClickedComment.mUser != null && !TextUtils.isEmpty(mClickedComment.mUser.mNickName)) {
                                        replyTip = getString(R.string.reply_tip, mClickedComment.mUser.mNickName);
                                    } else {
                                        replyTip = getString(R.string.reply_tip, mClickedComment.mUserId);
                                    }
                                    if (!TextUtils.isEmpty(mClickedComment.mContent)) {
                                        replyTip = replyTip + mClickedComment.mContent;
                                    }
                                    mReplyEditText.setHint(replyTip);
                                    mReplyLayout.setVisibility(View.VISIBLE);
                                    mReplyEditText.requestFocus();

                                    // Opens the soft keyboard after the edit text has taken focus.
                                    GlobalUtil.showKeyboard(getActivity(), 0);
                                }
                            }, 100);

                            break;

                        case R.id.bottom_dialog_del_comment:
                            CacheManager cacheManager = CacheManager.getInstance(getActivity());
                            // The response removes this comment from the local database and the
                            // adapter in onCacheSuccess.
                            RequestInfo deleteInfo = ApiRequest.getDeleteCommentRequest(mClickedComment.mId);
                            // The comment travels with the request, so onCacheSuccess deletes
                            // exactly this comment even if mClickedComment changes before the
                            // response.
                            deleteInfo.mObject = mClickedComment;
                            cacheManager.register(REQUEST_DELETE_COMMENT, deleteInfo, CommentsFragment.this);
                            break;
                    }
                }
            });

            // The id array and label array are parallel, so label i belongs to id i. The fourth
            // label flips between "cancel blacklist" and "add blacklist" depending on isInBlack.
            dialog.setData(new int[]{R.id.bottom_dialog_re_comment, R.id.bottom_dialog_del_comment, R.id.bottom_dialog_message, R.id.bottom_dialog_blacklist, R.id.bottom_dialog_cancel}, new String[]{getString(R.string.bottom_dialog_re_comment), getString(R.string.bottom_dialog_del_comment), getString(R.string.bottom_dialog_message), mClickedComment.isInBlack() ? getString(R.string.bottom_dialog_black_cancel) : getString(R.string.bottom_dialog_black_add), getString(R.string.bottom_dialog_cancel)});

            dialog.show();

            // The same row is read again and marked read, and then the mark is written to SQLite.
            // A SQLException is only printed, leaving the in-memory mark in place.
            mClickedComment = (Comment) ((Adapter) parent.getAdapter()).getItem(position);
            //当前点击item置为已读
            mClickedComment.mReadStatus = 4;
            getAdapter().notifyDataSetChanged();

            try {
                MessageSqliteManager.getInstance().updateComment(mClickedComment);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Empty input is ignored. A reply is sent to the tapped comment's ring with mCommentId as
        // the replied-to id, while delete uses mId instead.
        if (v == mReplySendBtn) {
            String replyContent = mReplyEditText.getText().toString();
            if (!TextUtils.isEmpty(replyContent)) {
                mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
                mLoadingDialog.show();
                RequestInfo info = ApiRequest.getSendRingComment(mClickedComment.mRingId, mReplyEditText.getText().toString(), mClickedComment.mCommentId);
                getCacheManager().register(REQUEST_REPLY_COMMENT, info, this);
            }
        } else if (v == mReplyLayout) {
            onBackPressed();
        }
    }

    // Returns true only when it actually closed the visible reply panel and hid the keyboard.
    // Otherwise it returns false, so the caller can handle back itself.
    public boolean onBackPressed() {
        if (mReplyLayout.getVisibility() == View.VISIBLE) {
            mReplyLayout.setVisibility(View.GONE);
            GlobalUtil.hideKeyboard(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Calls updateCommentsReadStatus on the SQLite manager before the base class tears down.
        MessageSqliteManager.getInstance().updateCommentsReadStatus();
        super.onDestroy();
    }

    @Override
    public BaseExtListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter<Comment> getAdapter() {
        return mCommentsAdapter;
    }

    // List adapter over the shared comment list. It binds rows and also applies delete and
    // blacklist results to the items in place.
    class CommentsAdapter extends BaseAdapter<Comment> {

        /**
         * Millisecond lengths used by formatDate, where ONE_DAY is 86,400,000.
         */
        private static final long ONE_DAY = 24 * 60 * 60 * 1000;
        private static final long ONE_HOUR = 60 * 60 * 1000;
        private static final long ONE_MINUTE = 60 * 1000;

        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

        public CommentsAdapter(Context context, List<Comment> iMList) {
            super(context, iMList);
        }

        /**
         * No-op on an empty list. Otherwise it removes the given comment by equality from the
         * shared list and refreshes the rows.
         */
        public void deleteComment(Comment comments) {
            if (mItems == null || mItems.isEmpty()) {
                return;
            }

            mItems.remove(comments);

            notifyDataSetChanged();
        }

        /**
         * Sets relation "black_to" on every listed comment by the same user id as the given
         * comment. All matching comments are then written to SQLite in one batch. Nothing happens
         * if the list is empty or if the given comment, its user or its user id is missing.
         */
        public void addToBlack(Comment comment) {
            if (mItems != null && !mItems.isEmpty() && comment != null && comment.mUser != null && !TextUtils.isEmpty(comment.mUserId)) {
                ArrayList<Comment> addToBlackList = new ArrayList<Comment>();
                for (Comment comments : mItems) {
                    if (comments != null && comments.mUser != null && comment.mUserId.equals(comments.mUserId)) {
                        comments.mUser.mRelation = "black_to";
                        addToBlackList.add(comments);
                    }
                }

                try {
                    MessageSqliteManager.getInstance().updateComment(addToBlackList);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            IMConvHolder holder;

            // Builds a new holder by finding each child view in the freshly inflated row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.comments_list_item, null);

                holder = new IMConvHolder();
                holder.mClockLayout = convertView.findViewById(R.id.clock_name_layout);
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.head_image);
                holder.userName = (TextView) convertView.findViewById(R.id.name_txt);
                holder.updateTime = (TextView) convertView
                        .findViewById(R.id.time_txt);
                holder.lastComment = (CCPTextView) convertView
                        .findViewById(R.id.content_txt);
                holder.clockName = (TextView) convertView.findViewById(R.id.clock_name);
                holder.newCommentTip = convertView.findViewById(R.id.new_comment_tip);
            } else {
                holder = (IMConvHolder) convertView.getTag();
            }

            Comment comment = getItem(position);
            if (comment != null) {
                // The default head image is set first and is replaced only when the user has a
                // head image name to load.
                holder.avatar.setImageResource(R.drawable.ic_head_default);
                holder.avatar.setOnClickListener(mListener);
                // Avatar and clock layout both carry the comment as their tag, which mListener
                // reads back to know which row was clicked.
                holder.avatar.setTag(comment);
                if (comment.mUser != null) {
                    if (!TextUtils.isEmpty(comment.mUser.mHeadImageName)) {
                        ImageLoaderHelper.displayUserHeadImage(comment.mUser.mUserId, UrlHelper.getListUserHeadImageUrl(comment.mUser.mHeadImageName), holder.avatar, null);
                    }
                    holder.userName.setText(comment.mUser.mNickName);
                }
                holder.updateTime
                        .setText(formatDate(comment.mTime));

                // With no ring, the row shows the "deleted" text and no click listener is attached
                // to the clock layout here.
                if (comment.mRing != null) {
                    holder.clockName.setText(comment.mRing.mTitle);
                    holder.mClockLayout.setOnClickListener(mListener);
                } else {
                    holder.clockName.setText(R.string.ring_status_deleted);
                }

                // mReadStatus must hold a View visibility constant, since it is used directly as
                // the tip's visibility.
                holder.newCommentTip.setVisibility(comment.mReadStatus);
                holder.lastComment.setEmojiText(comment.mContent);

                holder.mClockLayout.setTag(comment);
            }
            return convertView;
        }

        /**
         * Turns a timestamp in seconds into a relative label. Zero or negative input gives "".
         * Past one day it gives an absolute "MM-dd HH:mm", then whole hours, then whole minutes,
         * else "just now". For example, 2 h 30 min ago gives time 9,000,000 ms, so hour is 2 and
         * the hour text is filled with "2". A future timestamp gives a negative difference and
         * falls through to the "just now" text.
         */
        private String formatDate(long date) {
            // date单位是秒,所以要乘以1000变成毫秒
            if (date <= 0) {
                return "";
            }

            long time = System.currentTimeMillis() - (date * 1000);
            if (time >= ONE_DAY) {
                return mDateFormat.format(new Date(date * 1000));
            }

            if (time >= ONE_HOUR) {
                long hour = time / ONE_HOUR;
                return String.format(getString(R.string.ccp_hour_tip), String.valueOf(hour));
            }

            if (time >= ONE_MINUTE) {
                long minute = time / ONE_MINUTE;
                return String.format(getString(R.string.ccp_minute_tip), String.valueOf(minute));
            }

            return getString(R.string.ccp_just_on);
        }

        /**
         * Shared by the avatar and the clock layout, and dispatched on the view id. A clock click
         * opens ring detail for rings and photo detail otherwise. An avatar click opens the user
         * page. The comment is then marked read and persisted, except on the early return for an
         * avatar click with no user.
         */
        private View.OnClickListener mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment comment = (Comment) v.getTag();
                if (comment != null) {
                    switch (v.getId()) {
                        case R.id.clock_name_layout:
                            //进入闹铃详情
                            if (comment.mRing != null) {
                                if (comment.mRing.isRing()) {
                                    RingDetailActivity.launch(getActivity(), String.valueOf(comment.mRing.mId), comment.mRing.mResourceType);
                                } else {
                                    FeedPhotoDetailActivity.launch(getActivity(), comment.mRing.mId);
                                }
                            }
                            break;

                        case R.id.head_image:
                            //进入ta用户
                            if (comment.mUser == null || TextUtils.isEmpty(comment.mUserId)) {
                                return;
                            }
                            TaUserInfoActivity.launch(getActivity(), comment.mUserId, comment.mUser);
                            break;
                    }

                    //当前点击item置为已读
                    comment.mReadStatus = 4;
                    notifyDataSetChanged();

                    try {
                        MessageSqliteManager.getInstance().updateComment(comment);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * Holds the child views of one row, filled in getView when the row is inflated.
         */
        class IMConvHolder {
            ImageView avatar;
            TextView clockName;
            TextView userName;
            TextView updateTime;
            View newCommentTip;
            CCPTextView lastComment;
            View mClockLayout;
        }
    }

    // The base handler runs first. The loading dialog is then dismissed for every id before
    // branching on the request.
    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        super.onCacheSuccess(requestId, requestInfo, response);
        Log4Util.d("onCacheSuccess. response = " + response);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        if (requestId == REQUEST_ADD_BLACKLIST) {
            UIHelper.shortToast(getActivity(), R.string.add_black_success);
            // Applies the blacklist to mClickedComment's author across the listed comments. The
            // request's stored user id is not used here.
            mCommentsAdapter.addToBlack(mClickedComment);
        } else if (requestId == REQUEST_ID_CANCEL_BLACKLIST) {
            UIHelper.shortToast(getActivity(), getString(R.string.remove_blacklist_success));

            // After removal from the blacklist, setupData(true) is called instead of editing the
            // items in place as the add branch does.
            setupData(true);

            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }

        } else if (requestId == REQUEST_REPLY_COMMENT) {
            UIHelper.shortToast(getActivity(), R.string.reply_comment_success);
            // Closes the panel and keyboard, but the typed text is left in the edit text.
            onBackPressed();
        } else if (requestId == REQUEST_DELETE_COMMENT) {
            Comment deletedComment = (Comment) requestInfo.mObject;
            // Deletes the row from SQLite by its mId, then removes the same object from the
            // adapter list.
            MessageSqliteManager.getInstance().deleteCommentById(deletedComment.mId);
            mCommentsAdapter.deleteComment(deletedComment);
        }
    }

    // For each request id, shows the message from the CacheException when it has one, or else a
    // fixed failure string.
    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
        super.onCacheFailed(requestId, requestInfo, e);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }

        if (requestId == REQUEST_ADD_BLACKLIST) {
            UIHelper.shortToast(getActivity(), TextUtils.isEmpty(e.getMessage()) ? getString(R.string.add_black_failed) : e.getMessage());
        } else if (requestId == REQUEST_ID_CANCEL_BLACKLIST) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            UIHelper.shortToast(getActivity(), getString(R.string.remove_blacklist_fail));
        } else if (requestId == REQUEST_REPLY_COMMENT) {
            UIHelper.shortToast(getActivity(), TextUtils.isEmpty(e.getMessage()) ? getString(R.string.reply_comment_failed) : e.getMessage());
        } else if (requestId == REQUEST_DELETE_COMMENT) {
            UIHelper.shortToast(getActivity(), TextUtils.isEmpty(e.getMessage()) ? getString(R.string.delete_comment_failed) : e.getMessage());
        }
    }


    // Shows the loading dialog inside a try, so an exception while showing it is printed and the
    // request is still registered. The user id is stored in mObject for both add and remove.
    private void addBlacklistOr(String userId, boolean isAddBlack) {
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isAddBlack) {
            RequestInfo requestInfo = ApiRequest.getBlacklistAddRequest(userId);
            requestInfo.mObject = userId;
            getCacheManager().register(REQUEST_ADD_BLACKLIST, requestInfo, this);
        } else {
            RequestInfo requestInfo = ApiRequest.getBlacklistRemoveRequest(userId);
            requestInfo.mObject = userId;
            getCacheManager().register(REQUEST_ID_CANCEL_BLACKLIST, requestInfo, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tapped comment, or null, so that onCreate can restore it.
        outState.putSerializable("mClickedComment", mClickedComment);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        super.onError(errCode, errMsg);
        // After base handling, every list-business error is shown as a "refresh failed" toast.
        GlobalUtil.showToastShort(getActivity(), getString(R.string.refresh_failed));
    }
}
