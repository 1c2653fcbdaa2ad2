/*
 * Shows the user's notices in a paged list and turns a tapped row into a bottom action sheet. Row
 * data comes from NoticesListBusiness through the inner NoticeAdapter, which draws system,
 * magic-emoji and ring notices differently and handles taps on avatars and on the ring or emoji
 * area. Sheet actions that reach the server (send an emoji, toggle the blacklist, toggle message
 * push) show a loading dialog and register a request with the cache manager under one of the
 * REQUEST_ID constants. onCacheSuccess and onCacheFailed then branch on that id. mClickedNotice
 * carries the target from the tap to those later callbacks, so it is saved and restored with the
 * instance state.
 */
package com.lannovo.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.business.BaseListBusiness;
import com.lannovo.alarm.business.NoticesListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.ccp.group.baseui.CCPTextView;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.Notice;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.dialog.BottomDialog;
import com.lannovo.alarm.ui.dialog.MagicEmojiDialog;
import com.lannovo.alarm.util.DialogHelper;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SimpleDateFormat is built with the default locale, and rows and the root view are inflated
 * without a parent, so both lint checks are suppressed.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class NoticeFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // Keys that match each cache callback to the request that caused it; they must stay distinct
    // because both callbacks branch on them.
    private static final int REQUEST_ID_ADD_BLACKLIST = 1;
    private static final int REQUEST_ID_SETTING = 2;
    private static final int REQUEST_ID_MAGIC_EMOJI = 3;
    private static final int REQUEST_ID_CANCEL_BLACKLIST = 4;

    // A new sheet is built on every row tap, and onClick dismisses it whichever button was
    // pressed.
    private BottomDialog mPromtpDialog;
    // Target of every sheet action. It is read after the sheet closes, by the request builders and
    // by onCacheSuccess when it adds a user to the blacklist.
    private Notice mClickedNotice;
    private MagicEmojiDialog mEmojiDialog;
    private Dialog mLoadingDialog;
    // Local copy of the push setting: it picks the sheet label and the value sent, and changes
    // only after the server accepts a settings request.
    private boolean mIsNotify;
    private NoticesListBusiness mListBusiness;
    private NoticeAdapter mNoticesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListBusiness = new NoticesListBusiness();
        mListBusiness.setBusinessListener(this);
        // The adapter is built on the list returned by the business's getPageDataList, which
        // supplies the rows it shows.
        mNoticesAdapter = new NoticeAdapter(getActivity(), mListBusiness.getPageDataList());

        // Restoring the tapped notice lets a sheet action or a request result that arrives after
        // recreation still find its target.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mClickedNotice")) {
                mClickedNotice = (Notice) savedInstanceState.getSerializable("mClickedNotice");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, null);
        setupViews(inflater, rootView);
        getListView().setAdapter(mNoticesAdapter);
        getListView().setOnItemClickListener(this);

        setEmptyViewIcon(R.drawable.ic_empty_notice);
        setEmptyViewText(R.string.notice_empty_tip);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so the push label and the value sent follow the stored setting.
        mIsNotify = Settings.getInstance(getActivity()).isEnableMessagePush();
        // Broadcasts that the new-notice tip of type "type_notice" should be cleared, with a count
        // of 0, whenever this list becomes visible.
        MessageTipHelper.sendBroadcast("cxwx.action.CANCEL_NEW_TIP", "message", 0, "type_notice");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mClickedNotice = (Notice) ((Adapter) parent.getAdapter()).getItem(position);

        // Rows with no notice or no user id get no sheet, so the handlers below can use
        // mClickedNotice.mUserId without checking it.
        if (mClickedNotice == null || TextUtils.isEmpty(mClickedNotice.mUserId)) {
            return;
        }

        mPromtpDialog = new BottomDialog(getActivity());
        int[] resid;
        String[] texts;
        // Ids and labels are paired by index and must keep the same length and order. A system
        // notice gets 2 entries (push toggle, cancel) and any other notice gets 7.
        if (Notice.isSystemNotice(mClickedNotice.mType)) {
            resid = new int[] { R.id.bottom_dialog_not_notify, R.id.bottom_dialog_cancel };
        } else {
            resid = new int[] { R.id.bottom_dialog_smile, R.id.bottom_dialog_wink, R.id.bottom_dialog_kiss,
                    R.id.bottom_dialog_message, R.id.bottom_dialog_blacklist, R.id.bottom_dialog_not_notify,
                    R.id.bottom_dialog_cancel };
        }
        if (Notice.isSystemNotice(mClickedNotice.mType)) {
            // The label names the action that will happen, not the current state: with push on it
            // offers "not notify".
            texts = new String[] { getString(mIsNotify ? R.string.bottom_dialog_not_notify : R.string.bottom_dialog_notify),
                    getString(R.string.bottom_dialog_cancel) };
        } else {
            texts = new String[] { getString(R.string.bottom_dialog_smile), getString(R.string.bottom_dialog_wink),
                    getString(R.string.bottom_dialog_kiss), getString(R.string.bottom_dialog_message),
                    getString(mClickedNotice.isInBlack() ? R.string.bottom_dialog_black_cancel : R.string.bottom_dialog_black_add),
                    getString(mIsNotify ? R.string.bottom_dialog_not_notify : R.string.bottom_dialog_notify),
                    getString(R.string.bottom_dialog_cancel) };
        }
        mPromtpDialog.setOnClickListener(this);
        mPromtpDialog.setData(resid, texts);
        mPromtpDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Cancel has no case and falls to default; the dismiss below still runs for it.
        switch (view.getId()) {
        case R.id.bottom_dialog_smile:
            showMagicEmoji("laugh");
            break;
        case R.id.bottom_dialog_wink:
            showMagicEmoji("ogle");
            break;
        case R.id.bottom_dialog_kiss:
            showMagicEmoji("kiss");
            break;
        case R.id.bottom_dialog_message:
            CcpChatController.toChatWith(getActivity(), mClickedNotice.mUser);
            break;
        case R.id.bottom_dialog_blacklist:
            // Passes the opposite of the current state, so a blacklisted user leads to a remove
            // request and any other user to an add request.
            addBlacklistOr(mClickedNotice.mUserId, !mClickedNotice.isInBlack());
            break;
        case R.id.bottom_dialog_not_notify:
            setNotifyOr();
            break;
        default:
            break;
        }
        if (mPromtpDialog != null) {
            mPromtpDialog.dismiss();
        }
    }

    // Preview with a send button. The drawable depends on the signed-in account's sex, and
    // pressing send sends the same type to the notice's sender.
    private void showMagicEmoji(final String type) {
        final String sex = Account.getInstance(getActivity()).getSex();
        mEmojiDialog = new MagicEmojiDialog(getActivity()).setEmojiResource(getEmojiByType(type, sex))
                .setOnSendClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMagicEmoji(type);
                    }
                }).showSendBtn();
        mEmojiDialog.show();
    }

    // Plays a received emoji without a send button. The sex passed in is the sender's, so the
    // drawable matches who sent it.
    private void showOneShootMagicEmoji(String type, String sex) {
        mEmojiDialog = new MagicEmojiDialog(getActivity(), true).setEmojiResource(getEmojiByType(type, sex)).hideSendBtn();
        mEmojiDialog.show();
    }

    // The dialog steps are wrapped so that a failure while showing them still lets the request go
    // out. The request carries the recipient id, the emoji type and the id of the notice being
    // answered.
    private void sendMagicEmoji(String type) {
        try {
            if (mEmojiDialog != null) {
                mEmojiDialog.dismiss();
            }
            mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getCacheManager().register(REQUEST_ID_MAGIC_EMOJI,
                ApiRequest.getMagicEmojiRequest(mClickedNotice.mUserId, type, mClickedNotice.mId), this);
    }

    // Sex "M" picks the male drawable and any other value, including null or "", picks the female
    // one. For example ("kiss", "F") gives magic_emoji_fkiss, and an unknown type returns -1.
    private int getEmojiByType(String type, String sex) {
        boolean isBoy = "M".equals(sex);
        if ("kiss".equals(type)) {
            return isBoy ? R.drawable.magic_emoji_mkiss : R.drawable.magic_emoji_fkiss;
        }
        if ("laugh".equals(type)) {
            return isBoy ? R.drawable.magic_emoji_msmile : R.drawable.magic_emoji_fsmile;
        }
        if ("ogle".equals(type)) {
            return isBoy ? R.drawable.magic_emoji_mwink : R.drawable.magic_emoji_fwink;
        }
        return -1;
    }

    private void addBlacklistOr(String userId, boolean isBlackTo) {
        try {
            mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The direction picks both the request and its id, so the success callback can tell an add
        // from a removal. The user id rides along in mObject.
        if (isBlackTo) {
            RequestInfo listRequest = ApiRequest.getBlacklistAddRequest(userId);
            listRequest.mObject = userId;
            getCacheManager().register(REQUEST_ID_ADD_BLACKLIST, listRequest, this);
        } else {
            RequestInfo listRequest = ApiRequest.getBlacklistRemoveRequest(userId);
            listRequest.mObject = userId;
            getCacheManager().register(REQUEST_ID_CANCEL_BLACKLIST, listRequest, this);
        }
    }

    private void setNotifyOr() {
        mLoadingDialog = DialogHelper.getLoadingDialog(getActivity());
        mLoadingDialog.show();
        // Sends "0" to turn push off when it is on and "1" to turn it on; mIsNotify is flipped
        // only in onCacheSuccess.
        getCacheManager().register(REQUEST_ID_SETTING,
                ApiRequest.getSettingRequest(ApiRequest.SettingType.MSG_PUSH, (mIsNotify ? "0" : "1")), this);
    }

    @Override
    public void onCacheSuccess(int key, RequestInfo request, Object result) {
        // Each branch dismisses the loading dialog that its request builder opened.
        super.onCacheSuccess(key, request, result);
        if (key == REQUEST_ID_ADD_BLACKLIST) {
            UIHelper.shortToast(getActivity(), getString(R.string.addto_blacklist_success));
            // Adding marks the rows in memory. Removing instead reloads the list with
            // setupData(true).
            mNoticesAdapter.addToBlack(mClickedNotice);
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } else if (key == REQUEST_ID_CANCEL_BLACKLIST) {
            UIHelper.shortToast(getActivity(), getString(R.string.remove_blacklist_success));
            setupData(true);
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } else if (key == REQUEST_ID_SETTING) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            // Flip, then store in Settings, so the next sheet label and the next settings request
            // use the new value.
            mIsNotify = (!mIsNotify);
            Settings.getInstance(getActivity()).setEnableMessagePush(mIsNotify);
            UIHelper.shortToast(getActivity(), (mIsNotify ? R.string.set_notify_success : R.string.set_not_notify_success));
        } else if (key == REQUEST_ID_MAGIC_EMOJI) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            UIHelper.shortToast(getActivity(), R.string.send_success);
        }
    }

    @Override
    public void onCacheFailed(int key, RequestInfo request, CacheException exception) {
        // The loading dialog is dismissed before branching, so every failure closes it, including
        // keys not handled below.
        super.onCacheFailed(key, request, exception);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        if (key == REQUEST_ID_ADD_BLACKLIST) {
            UIHelper.shortToast(getActivity(), getString(R.string.addto_blacklist_fail));
        } else if (key == REQUEST_ID_CANCEL_BLACKLIST) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            UIHelper.shortToast(getActivity(), getString(R.string.remove_blacklist_fail));
        } else if (key == REQUEST_ID_SETTING) {
            UIHelper.shortToast(getActivity(), R.string.setting_failed);
        } else if (key == REQUEST_ID_MAGIC_EMOJI) {
            UIHelper.shortToast(getActivity(), R.string.send_failed);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putSerializable("mClickedNotice", mClickedNotice);
    }

    // Binds notices to rows and handles clicks on the avatar and on the clock/emoji area. Each
    // clickable view carries its data in its tag.
    class NoticeAdapter extends BaseAdapter<Notice> implements View.OnClickListener {

        /**
         * Millisecond spans used by formatDate to choose between a date, hours, minutes or "just
         * now".
         */
        private static final long ONE_DAY = 86400000L;
        private static final long ONE_HOUR = 3600000L;
        private static final long ONE_MINUTE = 60000L;
        /**
         * Used for notices a day old or older, as month-day hour:minute.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        /**
         * Maps an emoji reply type to a localized prefix that is shown before the content of a
         * magic-emoji notice.
         */
        private Map<String, String> mReplyMap = new HashMap<String, String>();

        public NoticeAdapter(Context context, List<Notice> list) {
            super(context, list);
            mReplyMap.put("ogle", context.getString(R.string.reply_your_wink));
            mReplyMap.put("laugh", context.getString(R.string.reply_your_smile));
            mReplyMap.put("kiss", context.getString(R.string.reply_your_kiss));
        }

        public void addToBlack(Notice notice) {
            // Nothing happens with no loaded rows or with no user or user id on the notice.
            if (mItems == null || mItems.isEmpty() || notice == null || notice.mUser == null || TextUtils.isEmpty(notice.mUserId)) {
                return;
            }
            ArrayList<Notice> updateList = new ArrayList<Notice>();
            // Every loaded notice from the same user is marked, not only the tapped one, and the
            // changed rows are written to the database together.
            for (Notice item : mItems) {
                if (item != null && item.mUser != null && notice.mUserId.equals(item.mUserId)) {
                    item.mUser.mRelation = "black_to";
                    updateList.add(item);
                }
            }
            // A database error is only printed; the change in memory stays.
            try {
                MessageSqliteManager.getInstance().updateNotice(updateList);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeHolder holder = null;
            // A recycled row without a holder tag is inflated again, so the cast below only meets
            // views this method tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.comments_list_item, null);
                holder = new NoticeHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.head_image);
                holder.userName = (TextView) convertView.findViewById(R.id.name_txt);
                holder.updateTime = (TextView) convertView.findViewById(R.id.time_txt);
                holder.lastComment = (CCPTextView) convertView.findViewById(R.id.content_txt);
                holder.clockName = (TextView) convertView.findViewById(R.id.clock_name);
                holder.playTip = (ImageView) convertView.findViewById(R.id.notice_play_icon);
                holder.mClockLayout = convertView.findViewById(R.id.clock_name_layout);
                convertView.setTag(holder);
            } else {
                holder = (NoticeHolder) convertView.getTag();
            }
            final Notice notice = getItem(position);
            // Recycled rows may still show the previous avatar, so the default is set before
            // binding and the listeners are reset in each branch.
            holder.avatar.setImageResource(R.drawable.ic_head_default);
            if (notice != null) {
                // The avatar carries the user so onClick can open that user's profile.
                holder.avatar.setTag(notice.mUser);
                // System notices show the app icon and ignore avatar taps. User notices load the
                // head image only when a file name is present; a notice with no user shows a blank
                // name.
                if (Notice.isSystemNotice(notice.mType)) {
                    holder.userName.setText(R.string.system_notice);
                    holder.avatar.setImageResource(R.drawable.ic_launcher);
                    holder.avatar.setOnClickListener(null);
                } else if (notice.mUser != null) {
                    holder.userName.setText(notice.mUser.mNickName);
                    if (!TextUtils.isEmpty(notice.mUser.mHeadImageName)) {
                        ImageLoaderHelper.displayUserHeadImage(notice.mUser.mUserId,
                                UrlHelper.getListUserHeadImageUrl(notice.mUser.mHeadImageName), holder.avatar, null);
                    }
                    holder.avatar.setOnClickListener(this);
                } else {
                    holder.userName.setText("");
                    holder.avatar.setImageResource(R.drawable.ic_head_default);
                    holder.avatar.setOnClickListener(null);
                }
                // mTime is treated as seconds by formatDate.
                holder.updateTime.setText(formatDate(notice.mTime));

                // The tag is set even when no listener is attached, so onClick always reads the
                // current row's notice.
                holder.mClockLayout.setTag(notice);
                if (Notice.isMagicEmoji(notice.mType)) {
                    holder.playTip.setVisibility(View.VISIBLE);
                    // A play status of 0 means not yet played, shown as a highlighted "play". Any
                    // other value shows "replay" in the normal name color.
                    if (notice.mPlayStatus == 0) {
                        holder.playTip.setImageResource(R.drawable.notice_play);
                        holder.clockName.setText(R.string.notice_play);
                        holder.clockName.setTextColor(getResources().getColor(R.color.ccp_chat_game_tip));
                    } else {
                        holder.playTip.setImageResource(R.drawable.notice_replay);
                        holder.clockName.setText(R.string.notice_replay);
                        holder.clockName.setTextColor(getResources().getColor(R.color.comment_user_name));
                    }
                    // The prefix is added only for a reply type that is in mReplyMap; other types
                    // show the plain content.
                    if (!TextUtils.isEmpty(notice.mReplyType) && mReplyMap.containsKey(notice.mReplyType)) {
                        holder.lastComment.setText(formatContent(notice.mContent, mReplyMap.get(notice.mReplyType)));
                    } else {
                        holder.lastComment.setText(notice.mContent);
                    }
                    holder.mClockLayout.setOnClickListener(this);
                } else {
                    // Non-emoji rows hide the play icon and clear compound drawables. A ring row
                    // opens the ring when tapped; a missing ring shows the deleted label.
                    holder.playTip.setVisibility(View.GONE);
                    holder.lastComment.setText(notice.mContent);
                    holder.clockName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    if (notice.mRing != null) {
                        holder.clockName.setText(notice.mRing.mTitle);
                        holder.mClockLayout.setOnClickListener(this);
                    } else {
                        holder.clockName.setText(getString(R.string.ring_status_deleted));
                    }
                    holder.clockName.setTextColor(getResources().getColor(R.color.comment_time));
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.clock_name_layout:
                final Notice notice = (Notice) v.getTag();
                if (notice != null) {
                    // Plays the emoji once with the sender's sex, marks it played so the row turns
                    // to "replay" on refresh, and stores the status.
                    if (Notice.isMagicEmoji(notice.mType)) {
                        if (!TextUtils.isEmpty(notice.mType)) {
                            String sex = notice.mUser == null ? "" : notice.mUser.mSex;
                            showOneShootMagicEmoji(notice.mType, sex);
                            notice.mPlayStatus = 1;
                            notifyDataSetChanged();

                            try {
                                MessageSqliteManager.getInstance().updateNotice(notice);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (notice.mRing != null) {
                        // The ring id is passed as a string together with its resource type.
                        RingDetailActivity.launch(getActivity(), String.valueOf(notice.mRing.mId), notice.mRing.mResourceType);
                    }
                }
                break;
            case R.id.head_image:
                User user = (User) v.getTag();
                // Profiles open only for a user with an id.
                if (user != null && !TextUtils.isEmpty(user.mUserId)) {
                    TaUserInfoActivity.launch(getActivity(), user.mUserId, user);
                }
                break;
            }
        }

        /**
         * Colors only the prefix: for a 5-character hint, characters 0 to 4 get the span and the
         * content keeps its normal color. Exclusive bounds keep the color from spreading to text
         * inserted at either edge.
         */
        private SpannableString formatContent(String content, String replyHint) {
            SpannableString str;
            if (!TextUtils.isEmpty(replyHint)) {
                str = new SpannableString(replyHint + content);
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment_user_name)), 0, replyHint.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                str = new SpannableString(content);
            }
            return str;
        }

        // time is in seconds
        private String formatDate(long time) {
            // A zero or negative time shows nothing.
            if (time <= 0) {
                return "";
            }
            // Seconds are turned into milliseconds before comparing. For example, a notice
            // 7,200,000 ms old is at least ONE_HOUR but less than ONE_DAY, giving the hour text
            // with 2. Less than a minute, or a time in the future, falls through to "just now".
            long delta = System.currentTimeMillis() - time * 1000;
            if (delta >= ONE_DAY) {
                return mDateFormat.format(new Date(time * 1000));
            } else if (delta >= ONE_HOUR) {
                return String.format(getString(R.string.ccp_hour_tip), String.valueOf(delta / ONE_HOUR));
            } else if (delta >= ONE_MINUTE) {
                return String.format(getString(R.string.ccp_minute_tip), String.valueOf(delta / ONE_MINUTE));
            } else {
                return getString(R.string.ccp_just_on);
            }
        }

        /**
         * Holds a row's child views so getView does not look them up on every bind.
         */
        class NoticeHolder {
            ImageView avatar;
            TextView userName;
            TextView updateTime;
            TextView lastComment;
            TextView clockName;
            ImageView playTip;
            View mClockLayout;
        }
    }

    @Override
    public void onError(int errCode, String extMsg) {
        // Shows a refresh-failed toast after the base class has handled the error.
        super.onError(errCode, extMsg);
        GlobalUtil.showToastShort(getActivity(), getString(R.string.refresh_failed));
    }

    @Override
    public BaseListBusiness<Notice> getListBusiness() {
        return mListBusiness;
    }

    @Override
    public BaseAdapter<Notice> getAdapter() {
        return mNoticesAdapter;
    }

    @Override
    public void onDestroy() {
        // Updates the stored play status before the base class tears down.
        MessageSqliteManager.getInstance().updateNoticePlayStatus();
        super.onDestroy();
    }
}
