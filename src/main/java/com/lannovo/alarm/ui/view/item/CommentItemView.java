/*
 * Renders one comment row: the author's head image, nick and time, then either the plain comment
 * text or, for a reply, a coloured HTML line plus the quoted original, switching which text views
 * are visible. Tapping the head opens the author's profile, and the report button sends a
 * fire-and-forget report for this comment.
 */
package com.lannovo.alarm.ui.view.item;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

public class CommentItemView extends FrameLayout {
    private ImageView mHeadImageView;

    private TextView mNameTextView;

    private TextView mTimeTextView;

    private TextView mContentTextView;

    private TextView mReplyTextView;

    private TextView mReplyToTextView;

    /**
     * Comment last passed to setData; the click handlers read it, so setData must run before any
     * tap.
     */
    private Comment mData;

    public CommentItemView(Context context) {
        super(context);
        init();
    }

    /**
     * Without a user nothing is rebound, so the row keeps its previous content.
     */
    public void setData(Comment data) {
        mData = data;
        if (mData.mUser != null) {
            String userHeadUrl = UrlHelper
                    .getListUserHeadImageUrl(mData.mUser.mHeadImageName);
            ImageLoaderHelper.displayUserHeadImage(mData.mUser.mUserId, userHeadUrl,
                    mHeadImageView, null);
            mNameTextView.setText(mData.mUser.mNickName);
            mTimeTextView
                    .setText(GlobalUtil.formatTime(getContext(), mData.mTime));
            // Plain comments show only the content view; replies hide it and show the two reply
            // views instead.
            if (mData.mReplyTo == null) {
                mContentTextView.setText(mData.mContent);
                mContentTextView.setVisibility(View.VISIBLE);
                mReplyTextView.setVisibility(View.GONE);
                mReplyToTextView.setVisibility(View.GONE);
            } else {
                String content;
                // Cut off the quoted reply chain that follows "//"
                if (mData.mContent != null && mData.mContent.contains("//")) {
                    // e.g. "nice//@x: hi" becomes "nice"; content without "//" is used whole, and
                    // null stays null.
                    content = mData.mContent.substring(0, mData.mContent.indexOf("//"));
                } else {
                    content = mData.mContent;
                }
                // Nick and content are HTML-escaped before going into the font markup, so tags
                // typed by users show as text, and String.valueOf turns a null value into the text
                // "null". A reply requires mReplyToUser to be set, since it is read without a
                // check.
                String reply = getContext().getString(R.string.ring_detail_reply) +
                        "<font color=\"#3ea5f4\">@"
                        + TextUtils.htmlEncode(String.valueOf(mData.mReplyToUser.mNickName)) + "：</font>"
                        + "<font color=\"#e16dae\">" + TextUtils.htmlEncode(String.valueOf(content)) + "</font>";
                mReplyTextView.setText(Html.fromHtml(reply));
                // The quoted original is plain text, not HTML, prefixed with "//" and the
                // replied-to nick.
                mReplyToTextView.setText("//" + mData.mReplyToUser.mNickName + "：" +
                        mData.mReplyTo.mContent);
                mReplyTextView.setVisibility(View.VISIBLE);
                mReplyToTextView.setVisibility(View.VISIBLE);
                mContentTextView.setVisibility(View.GONE);
            }
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.comment_item, this);
        mHeadImageView = (ImageView) findViewById(R.id.head_image);
        mHeadImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A comment without a user ignores the tap.
                User user = mData.mUser;
                if (user != null) {
                    TaUserInfoActivity.launch(v.getContext(), user.mUserId, user);
                }
            }
        });
        mNameTextView = (TextView) findViewById(R.id.name_txt);
        mTimeTextView = (TextView) findViewById(R.id.time_txt);
        mContentTextView = (TextView) findViewById(R.id.content_txt);
        mReplyTextView = (TextView) findViewById(R.id.reply_txt);
        mReplyToTextView = (TextView) findViewById(R.id.reply_to_txt);
        findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu indexes 0 to 2 map to a report type; index 3, the last entry, leaves
                // reportType null and sends nothing.
                Dialog dialog = DialogHelper.getDialog(getContext(), null, new String[]{
                        "举报涉及色情",
                        "举报为广告",
                        "举报涉及政治",
                        "取消"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String reportType = null;
                        if (which == 0) {
                            reportType = "色情";
                        } else if (which == 1) {
                            reportType = "广告";
                        } else if (which == 2) {
                            reportType = "政治";
                        }
                        if (reportType != null) {
                            CacheManager cacheManager = CacheManager.getInstance(getContext());
                            RequestInfo requestInfo = ApiRequest.getReportRequest(
                                    mData.mCommentId, "comment", reportType);
                            // Registered with id 0 and no listener, so the result is never seen
                            // here, and the success toast is shown as soon as the request is
                            // registered.
                            cacheManager.register(0, requestInfo, null);
                            UIHelper.shortToast(getContext(), R.string.toast_report_success);
                        }
                    }
                });
                dialog.show();
            }
        });
    }
}
