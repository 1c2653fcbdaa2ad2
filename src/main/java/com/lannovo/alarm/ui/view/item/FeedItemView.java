/*
 * Renders one feed entry in a list, using the views and bound feed (mData, mExt) held by
 * BaseFeedItemView. setupViews wires the comment-count and set-alarm clicks once. setData then
 * runs for each entry: it hides the type-specific widgets, turns back on the ones the entry's type
 * needs, and rebuilds a preview of at most two comments. Taps on the comment count and on comment
 * rows go out as local broadcasts that carry the feed, and a row tap also carries its comment.
 */
package com.lannovo.alarm.ui.view.item;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.BaseActivity;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UrlHelper;

public class FeedItemView extends BaseFeedItemView {
    /**
     * The comment container is visible only when the feed has comments; its inner layout holds the
     * rows generated in setData, and the "more" view sits beside them.
     */
    private LinearLayout mCommentRootView;
    private LinearLayout mCommentContentRootView;
    private View mCommentMoreView;

    public FeedItemView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.feed_item;
    }

    @Override
    protected void setupViews() {
        mCommentCountTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // LocalBroadcastManager delivers only to receivers registered in this process.
                // This extra holds just the feed, while a comment-row tap also adds the tapped
                // comment under "extra_data".
                Intent intent = new Intent("FeedListFragment.action.SEND_COMMENT");
                intent.putExtra("extra_id", mData);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        });

        mSetAlarmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Setting an alarm requires a logged-in account; otherwise login starts instead.
                // The context must be a BaseActivity, or the cast throws ClassCastException.
                if (!Account.getInstance(getContext()).isLogin()) {
                    ((BaseActivity) getContext()).startLogin();
                    return;
                }

                // The ring of whichever feed is bound at click time, not at setup time, goes to
                // AddAlarmActivity.
                Ring ring = mData.getRing();

                AddAlarmActivity.launch(v.getContext(), ring);
            }
        });

        // Looked up once here so that setData does not search the view tree on each bind.
        mCommentRootView = (LinearLayout) findViewById(R.id.comment_root);
        mCommentContentRootView = (LinearLayout) findViewById(R.id.comment_content_root);
        mCommentMoreView = findViewById(R.id.comment_more_txt);
    }

    @Override
    public void setData(int position, Feed data) {
        super.setData(position, data);

        // These four are hidden first so each type branch only has to turn on what it uses;
        // without this, widgets from a previously bound entry of another type would stay visible.
        mPhotoVisitCountTextView.setVisibility(View.GONE);
        mPlayCountTextView.setVisibility(View.GONE);
        mPlayImageView.setVisibility(View.GONE);
        mSetAlarmButton.setVisibility(View.GONE);

        // The count stays 0 when the extension holds no counter, and the same number feeds
        // whichever counter text the branch shows.
        int count = 0;

        if (mExt.mCount != null) {
            count = mExt.mCount.getPlayCount(data.mFeedId);
        }

        // The photo type loads its cover from the resource name's URL, shows the visit count, and
        // hides the favourite, title and count-row views.
        if (StringUtil.equals(mData.mType, "P")) {
            mActionTextView.setText(R.string.feed_action_photo);
            mPhotoVisitCountTextView.setText(getResources().getString(R.string.ci, count));
            mPhotoVisitCountTextView.setVisibility(View.VISIBLE);
            ImageLoaderHelper.displayListImage(UrlHelper.getImageUrl(mData.mResourceName),
                    mCoverImageView, null);

            mFavCountTextView.setVisibility(View.GONE);
            mTitleTextView.setVisibility(View.GONE);
            mCountRootView.setVisibility(View.GONE);
        } else if (StringUtil.equals(mData.mType, "S")) {
            mActionTextView.setText(R.string.feed_action_ring_audio);
            mPlayCountTextView.setText(getResources().getString(R.string.ci, count));
            mPlayCountTextView.setVisibility(View.VISIBLE);

            mCoverImageView.setImageResource(R.drawable.feed_ring_audio_bg);

            mPlayImageView.setVisibility(View.VISIBLE);

            mSetAlarmButton.setVisibility(View.VISIBLE);

            mFavCountTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setVisibility(View.VISIBLE);
            mCountRootView.setVisibility(View.VISIBLE);

        } else if (StringUtil.equals(mData.mType, "V")) {
            mActionTextView.setText(R.string.feed_action_ring_video);
            mPlayCountTextView.setText(getResources().getString(R.string.ci, count));
            mPlayCountTextView.setVisibility(View.VISIBLE);

            mCoverImageView.setImageResource(R.drawable.feed_ring_video_bg);

            mPlayImageView.setVisibility(View.GONE);

            mSetAlarmButton.setVisibility(View.VISIBLE);

            mFavCountTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setVisibility(View.VISIBLE);
            mCountRootView.setVisibility(View.VISIBLE);
        } else if (StringUtil.equals(mData.mType, "ES")) {
            mActionTextView.setText(R.string.feed_action_ring_top);
            mPlayCountTextView.setText(getResources().getString(R.string.ci, count));
            mPlayCountTextView.setVisibility(View.VISIBLE);

            mCoverImageView.setImageResource(R.drawable.feed_ring_audio_bg);

            mPlayImageView.setVisibility(View.VISIBLE);

            mSetAlarmButton.setVisibility(View.VISIBLE);

            mFavCountTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setVisibility(View.VISIBLE);
            mCountRootView.setVisibility(View.VISIBLE);
        } else if (StringUtil.equals(mData.mType, "EV")) {
            mActionTextView.setText(R.string.feed_action_ring_top);
            mPlayCountTextView.setText(getResources().getString(R.string.ci, count));
            mPlayCountTextView.setVisibility(View.VISIBLE);

            mCoverImageView.setImageResource(R.drawable.feed_ring_video_bg);

            mPlayImageView.setVisibility(View.GONE);

            mSetAlarmButton.setVisibility(View.VISIBLE);

            mFavCountTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setVisibility(View.VISIBLE);
            mCountRootView.setVisibility(View.VISIBLE);
        }

        if (mData.mCommentList != null && mData.mCommentList.size() > 0) {
            mCommentRootView.setVisibility(View.VISIBLE);
            // Old rows are removed so that rebinding does not stack comments from earlier entries.
            mCommentContentRootView.removeAllViews();

            // Only the first two comments become rows; with five comments, indexes 0 and 1 are
            // shown.
            for (int i = 0; i < mData.mCommentList.size() && i < 2; i++) {
                mCommentContentRootView.addView(newCommentView(mData.mCommentList.get(i)));
            }

            // One comment hides the "more" view; two or more show it.
            if (mData.mCommentList.size() >= 2) {
                mCommentMoreView.setVisibility(View.VISIBLE);
            } else {
                mCommentMoreView.setVisibility(View.GONE);
            }

        } else {
            mCommentRootView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one 14sp grey comment row whose tag holds its Comment, so the click handler can read
     * it back from the view.
     */
    private View newCommentView(Comment data) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xff727272);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTag(data);

        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TextView) v).setBackgroundColor(0xfff0f0f0);

                // Uses the same action as the comment-count click, plus the tapped comment, so the
                // receiver can treat the send as a reply.
                Intent intent = new Intent("FeedListFragment.action.SEND_COMMENT");
                intent.putExtra("extra_id", mData);
                intent.putExtra("extra_data", (Comment) v.getTag());
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        });

        String content = null;

        // Only the part before the first "//" is shown
        if (data.mContent != null && data.mContent.contains("//")) {
            // indexOf finds the first "//", so "nice//old//older" becomes "nice".
            content = data.mContent.substring(0, data.mContent.indexOf("//"));
        } else {
            content = data.mContent;
        }

        // Without a reply target the row reads "nickname：content"; with one it reads
        // "nickname回复target：content". Every name is wrapped in the blue font tag.
        if (data.mReplyTo == null) {
            textView.setText(Html.fromHtml("<font color=\"#3ea5f4\">"
                    + htmlText(data.getUserNickname()) + "：</font>" + htmlText(content)));
        } else {
            textView.setText(Html.fromHtml("<font color=\"#3ea5f4\">"
                    + htmlText(data.getUserNickname()) + "</font>回复<font color=\"#3ea5f4\">"
                    + htmlText(data.mReplyToUser.mNickName) + "：</font>" + htmlText(content)));
        }

        return textView;
    }

    /**
     * Escapes characters such as < and & so that user text cannot add markup to the Html.fromHtml
     * call. A null argument turns into the text "null".
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }
}
