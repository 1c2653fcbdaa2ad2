/*
 * Builds the message tab by hand in one container: two fixed entry rows added in onCreate, then
 * chat session rows rebuilt on every onResume and on every new-chat tip. mEntryCount records how
 * many rows come before the session rows, so showSessions can remove only those after it. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, updates the comment
 * and notice counts or refreshes the sessions. Unread comment counts are requested only for a
 * logged-in account.
 */
package com.lannovo.alarm.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.util.List;

/**
 * The message tab: entries to the comments inbox and the notices, each with its unread tip, then
 * the chat sessions (latest message first). Showing it clears the tab's new-message tip.
 */
public class MessageActivity extends BaseActivity {

    private ViewGroup mContainer;
    private TextView mCommentTipView;
    private TextView mNoticeTipView;
    /**
     * Index of the first session row in mContainer; every child at or after it belongs to
     * showSessions and may be removed by it.
     */
    private int mEntryCount;

    private BroadcastReceiver mTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("extra_type");
            // Both SHOW_NEW_TIP and CANCEL_NEW_TIP arrive here, and a cancel counts as 0, which
            // hides the tip: a show of type comment with extra_data 3 displays 3, while a cancel
            // of that type hides it. Any other type refreshes the session rows on a show and does
            // nothing on a cancel.
            boolean show = "cxwx.action.SHOW_NEW_TIP".equals(intent.getAction());
            if (MessageTipHelper.TYPE_COMMENT.equals(type)) {
                showTip(mCommentTipView, show ? intent.getIntExtra("extra_data", 0) : 0);
            } else if (MessageTipHelper.TYPE_NOTICE.equals(type)) {
                showTip(mNoticeTipView, show ? intent.getIntExtra("extra_data", 0) : 0);
            } else if (show) {
                // new chat messages
                showSessions();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.include_list_for_msg);
        getActivityHelper().setActionBarTitle(getString(R.string.message));
        mContainer = (ViewGroup) findViewById(R.id.root_container);
        mCommentTipView = addEntry(R.drawable.msg_icon_comments, R.string.comment, CommentsActivity.class);
        mNoticeTipView = addEntry(R.drawable.msg_icon_info, R.string.notice, NoticeActivity.class);
        // Taken after both entries are added, so it counts whatever the container already held
        // plus the two entries, and it stays fixed for the life of the activity.
        mEntryCount = mContainer.getChildCount();
        IntentFilter filter = new IntentFilter("cxwx.action.SHOW_NEW_TIP");
        filter.addAction("cxwx.action.CANCEL_NEW_TIP");
        // The receiver stays registered from here until onDestroy, so tips keep updating while
        // other screens are on top.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTipReceiver, filter);
        // New comments, then new notices (the helper asks both).
        if (Account.getInstance(this).isLogin()) {
            MessageTipHelper.getInstance().initCommentUnreadNum();
        }
    }

    /**
     * Inflates one fixed entry row with the given icon and title, makes a click start target, and
     * appends the row to mContainer. It returns the row's unread-count view, which the caller
     * keeps for later tip updates.
     */
    private TextView addEntry(int icon, int title, final Class<?> target) {
        View item = getLayoutInflater().inflate(R.layout.msg_home_item, mContainer, false);
        ((ImageView) item.findViewById(R.id.ccp_user_avatar)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.ccp_user_name)).setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), target));
            }
        });
        mContainer.addView(item);
        return (TextView) item.findViewById(R.id.ccp_unread_count);
    }

    /**
     * Always sets the text, but shows the view only when count is above 0, so 0 or a negative
     * count hides it.
     */
    private static void showTip(TextView tipView, int count) {
        tipView.setText(String.valueOf(count));
        tipView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** One row per chat session; the peer's name and head come from the row's user data. */
    private void showSessions() {
        // Removes only the rows left by the previous pass and keeps the fixed entries: with 2
        // entries and 5 children, 3 rows go, and with no session rows the count is 0 and nothing
        // is removed.
        mContainer.removeViews(mEntryCount, mContainer.getChildCount() - mEntryCount);
        // Rows are added in the order this list returns.
        List<IMChatMessageDetail> sessions = CCPSqliteManager.getInstance().queryLastedMessagesOfSessions();
        for (IMChatMessageDetail detail : sessions) {
            // A fresh User per row is captured by that row's click handler. When the session has
            // no user data, the id, name and head stay unset, and the voip account taken from the
            // session id is the only field filled.
            final User user = new User();
            CCPUserData data = detail.mUserData;
            if (data != null) {
                user.mUserId = data.uid;
                user.mNickName = data.name;
                user.mHeadImageName = data.head;
            }
            user.mSubAccount = new CreateSubAccount.SubAccount();
            user.mSubAccount.voipAccount = detail.getSessionId();
            View item = getLayoutInflater().inflate(R.layout.ccp_im_chat_list_item, mContainer, false);
            ImageView avatar = (ImageView) item.findViewById(R.id.ccp_user_avatar);
            // With no head image name, no load is started and the avatar keeps what the layout
            // gives it.
            if (user.mHeadImageName != null) {
                ImageLoaderHelper.displayUserHeadImage(user.mUserId,
                        UrlHelper.getListUserHeadImageUrl(user.mHeadImageName), avatar, null);
            }
            ((TextView) item.findViewById(R.id.ccp_user_name)).setText(user.mNickName);
            ((TextView) item.findViewById(R.id.ccp_last_msg)).setText(lastText(detail));
            ((TextView) item.findViewById(R.id.ccp_last_msg_time)).setText(detail.getDateCreated());
            // Each row's badge is the number of new messages stored for its session, which costs
            // one database query per row.
            showTip((TextView) item.findViewById(R.id.ccp_unread_count),
                    CCPSqliteManager.getInstance().queryNewIMMessagesBySessionId(detail.getSessionId()).size());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CcpChatController.toChatWith(MessageActivity.this, user);
                }
            });
            mContainer.addView(item);
        }
    }

    /**
     * Picks the preview text for a session's last message: types 2 to 6 return fixed string
     * resources, for example 4 returns R.string.msg_type_voice, and 5 and 6 share one. The isBet
     * check comes after these, so a type from 2 to 6 never reaches it. Any type matched by neither
     * path falls through to getMessageContent.
     */
    private String lastText(IMChatMessageDetail detail) {
        int type = detail.getMessageType();
        if (type == 2) {
            return getString(R.string.msg_type_img);
        } else if (type == 3) {
            return getString(R.string.msg_type_emoji);
        } else if (type == 4) {
            return getString(R.string.msg_type_voice);
        } else if (type == 5 || type == 6) {
            return getString(R.string.msg_type_truth);
        } else if (IMChatMessageDetail.isBet(type)) {
            return getString(R.string.msg_type_bet);
        }
        return detail.getMessageContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so rows and badges reflect changes made while another screen was
        // on top.
        showSessions();
        // Asks listeners to clear the message tab's tip. This activity's own receiver also gets
        // it, but with no extra_type it matches neither entry, and since it is not a show it
        // changes nothing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cxwx.action.CANCEL_NEW_TIP")
                .putExtra("extra_id", MainActivity.TAB_MESSAGE));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the manager would keep a reference to
        // this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTipReceiver);
        super.onDestroy();
    }
}
