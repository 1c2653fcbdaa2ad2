/*
 * Drives GroupChatActivity in a chat with ChatHost's mPeer through the real views. Each outcome is
 * checked in the rows the list adapter draws, in the messages CCPSqliteManager stores for mPeer's
 * voip session, and in what mPeer itself received. A test sets mChat, fills the input and clicks
 * send or a tool, then uses await until mPeer or the stored rows show the result; mPeer's own
 * sends come back the same way. Covered are text with emoji, voice, GIF emoji packs, pictures, the
 * long-press menu, resend after a refusal, the blacklist, the two games, and tips and
 * notifications outside the chat.
 */
package com.lannovo.alarm.ccp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.GroupChatActivity;
import com.lannovo.alarm.ccp.group.ImageViewerActivity;
import com.lannovo.alarm.ccp.group.baseui.CCPEditText;
import com.lannovo.alarm.ccp.group.baseui.EmojiGrid;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatHost {
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Set by each test, from openChat or from an intent; the row helpers read its list.
     */
    private GroupChatActivity mChat;

    private List<IMChatMessageDetail> rows() {
        // The null case becomes an empty list, so size and isEmpty checks inside await conditions
        // work before any message is stored.
        List<IMChatMessageDetail> rows = CCPSqliteManager.getInstance().queryPageMessages(mPeer.mVoip, null);
        return rows == null ? new ArrayList<IMChatMessageDetail>() : rows;
    }

    private IMChatMessageDetail last() {
        List<IMChatMessageDetail> rows = rows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** The chat row at position, as the list draws it. */
    private View row(int position) {
        ListView list = (ListView) mChat.findViewById(R.id.im_chat_list);
        // A null convertView makes the adapter build a fresh row from current data; clicks on it
        // go to that row's own listeners, not to a view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private IMChatMessageDetail item(int position) {
        return (IMChatMessageDetail) ((ListView) mChat.findViewById(R.id.im_chat_list)).getAdapter().getItem(position);
    }

    private int rowCount() {
        Adapter adapter = ((ListView) mChat.findViewById(R.id.im_chat_list)).getAdapter();
        // Zero while the list has no adapter yet.
        return adapter == null ? 0 : adapter.getCount();
    }

    private void sendText(String text) {
        ((TextView) mChat.findViewById(R.id.im_content_et)).setText(text);
        mChat.findViewById(R.id.im_send_btn).performClick();
    }

    private void tool(int id) {
        // Clicks send with the input empty, then the tool button with the given id.
        mChat.findViewById(R.id.im_send_btn).performClick();
        mChat.findViewById(id).performClick();
    }

    /** Starts a bet and has the peer answer with the given hand, received and shown. */
    private void betAgainstPeer(int hand) throws Exception {
        tool(R.id.ccp_btn_bet);
        // Waits until mPeer has received both the 1001 and the 1000 messages the bet sends before
        // answering.
        await(() -> mPeer.lastText(1001) != null && mPeer.lastText(1000) != null);
        // The answer reuses mPeer's user data of kind 1002 with only the hand changed.
        CCPUserData answer = mPeer.userData(1002);
        answer.bet = hand;
        mPeer.sendText("", answer);
        // Done once the stored 1002 message for the peer's session reaches im state 3.
        await(() -> CCPSqliteManager.getInstance().queryLastedMessagesByType(mPeer.mVoip, 1002).getImState() == 3);
    }

    /** Opens the chat in voice mode and holds the talk button down for 1.3 s; returns the button. */
    private View holdTalk() {
        mChat = openChat();
        mChat.findViewById(R.id.im_voice).performClick();
        View talk = mChat.findViewById(R.id.im_content_voice);
        touch(talk, MotionEvent.ACTION_DOWN);
        pause(1300);
        return talk;
    }

    private static void touch(View view, int action) {
        // Down and event times and the coordinates are all 0; the action is the only field that
        // varies between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private File png(File dir, String name) throws Exception {
        // mkdirs first so a missing directory is created; an existing file is overwritten with the
        // PNG bytes.
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return file;
    }

    @Test
    public void opensChatWithThePeerFromItsProfile() {
        mChat = openChat();
        assertEquals("与小红聊天", ((TextView) mChat.findViewById(R.id.actionbar_title)).getText().toString());
        assertFalse(mChat.isFinishing());

        // without a chat account the chat does not open
        User noChat = new User();
        noChat.mUserId = "9";
        CcpChatController.toChatWith(mChat, noChat);
        assertEquals("无法发起聊天", ShadowToast.getTextOfLatestToast());
        // Null means the refusal started no activity at all.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void sendsTextWithEmojiAndShowsTheReply() throws Exception {
        mChat = openChat();
        CCPEditText input = (CCPEditText) mChat.findViewById(R.id.im_content_et);
        input.setText("你好");
        // The cursor sits after the two characters, so the emoji token is inserted at the end.
        input.setSelection(2);
        mChat.findViewById(R.id.im_emoji).performClick();
        EmojiGrid page = (EmojiGrid) ((ViewGroup) mChat.findViewById(R.id.app_panel_flipper)).getChildAt(0);
        // The first item of the first emoji page inserts its bracketed token as plain text.
        page.performItemClick(null, 0, 0);
        assertEquals("你好[微笑]", input.getText().toString());
        mChat.findViewById(R.id.im_send_btn).performClick();

        await(() -> "你好[微笑]".equals(mPeer.lastText(1)));
        // mPeer got exactly the typed text, and the stored row's im state becomes 1.
        await(() -> last().getImState() == 1);

        mPeer.sendText("收到[玫瑰]", mPeer.userData(1));
        await(() -> rowCount() == 2);
        CharSequence shown = ((TextView) row(1).findViewById(R.id.file_name_left)).getText();
        assertEquals("收到[玫瑰]", shown.toString());
        // The reply keeps its bracketed token as text but draws it through one ImageSpan.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void recordsSendsReceivesAndPlaysVoice() throws Exception {
        View talk = holdTalk();
        // Releasing after the 1.3 s hold ends the recording and sends it; mPeer gets an amr file.
        touch(talk, MotionEvent.ACTION_UP);
        await(() -> mPeer.lastFile() != null);
        assertEquals("amr", mPeer.lastFile().getExt());
        File got = mPeer.download(mPeer.lastFile(), mApp.getCacheDir());
        assertTrue(got.length() > 6);
        assertEquals("2''", ((TextView) row(0).findViewById(R.id.voice_content_len_r)).getText().toString());
        assertNotNull(((ImageView) row(0).findViewById(R.id.voice_chat_avatar_r)).getDrawable()); // own head without an image

        // B's clip reaches A's chat unplayed; playing it ends with the SDK's finished callback
        mPeer.sendFile(got, 4);
        // Waits for the received clip to be stored and its file written to disk before the list is
        // checked.
        await(() -> rows().size() == 2 && new File(last().getFilePath()).exists());
        await(() -> rowCount() == 2);
        View row = row(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.voice_unplay).getVisibility());
        row.findViewById(R.id.ccp_chat_receive_msg_layout).performClick();
        ImageView anim = (ImageView) row.findViewById(R.id.voice_chat_recd_tv_l);
        assertTrue(((AnimationDrawable) anim.getDrawable()).isRunning());
        // Clicking the row plays the clip, running the animation and marking the stored message
        // read with read status 1.
        assertEquals(1, last().getReadStatus());
        await(() -> !((AnimationDrawable) anim.getDrawable()).isRunning());
    }

    @Test
    public void aCancelledTouchEndsTheRecordingUnsent() {
        View talk = holdTalk();
        touch(talk, MotionEvent.ACTION_CANCEL);
        pause(500);
        // The recording popup is closed and no row was added, so nothing was sent.
        assertFalse(shadowOf(mApp).getLatestPopupWindow().isShowing());
        assertEquals(0, rowCount());
    }

    @Test
    public void downloadsTheHoneyPackAndSendsAGifEmoji() throws Exception {
        mChat = openChat();
        tool(R.id.ccp_btn_emoji);
        mChat.findViewById(R.id.ccp_tools_emoji_honey).performClick();
        View download = mChat.findViewById(R.id.app_panel_emoji_download);
        // The honey pack's page offers a download button before anything from it can be sent.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // Done when the downloaded pack's page is in the flipper and the download tip is hidden.
        await(() -> ((ViewGroup) mChat.findViewById(R.id.app_panel_flipper)).getChildCount() > 0
                && mChat.findViewById(R.id.app_panel_download_tip).getVisibility() == View.GONE);
        EmojiGrid page = (EmojiGrid) ((ViewGroup) mChat.findViewById(R.id.app_panel_flipper)).getChildAt(0);
        page.performItemClick(null, 0, 0);
        await(() -> mPeer.lastFile() != null);
        assertEquals("gif", mPeer.lastFile().getExt());
        // The first GIF reaches mPeer as a gif file and is stored with message type 3.
        assertEquals(3, last().getMessageType());
        // The row sizes the emoji to its picture, which is big enough to see.
        await(() -> rowCount() == 1);
        ImageView emoji = (ImageView) row(0).findViewById(R.id.im_chatting_file_icon);
        assertTrue(emoji.getDrawable().getIntrinsicWidth() >= 48);
    }

    @Test
    public void sendsAndReceivesPicturesAndViewsThem() throws Exception {
        mChat = openChat();
        tool(R.id.ccp_btn_photo);
        Intent chooser = shadowOf(mChat).getNextStartedActivityForResult().intent;
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The chooser's first initial intent carries the EXTRA_OUTPUT Uri the app reads the photo
        // from.
        Uri photo = ((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a PNG where the capture would have saved it, then returns RESULT_OK with no data
        // intent, so the app has only that path.
        png(new File(photo.getPath()).getParentFile(), new File(photo.getPath()).getName());
        shadowOf(mChat).receiveResult(chooser, Activity.RESULT_OK, null);
        await(() -> mPeer.lastFile() != null);
        assertTrue(mPeer.download(mPeer.lastFile(), mApp.getCacheDir()).length() > 0);

        mPeer.sendFile(png(mApp.getCacheDir(), "b.png"), 2);
        // Done when the received picture has its row, im state 3 and a file on disk.
        await(() -> rowCount() == 2 && last().getImState() == 3 && new File(last().getFilePath()).exists());
        View received = row(1).findViewById(R.id.im_chatting_file_icon_l);
        assertNotNull(((ImageView) received).getDrawable());
        received.performClick();
        Intent viewer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup()
                .recreate().get().findViewById(R.id.ccp_chat_image_view_pager); // the screen turned
        // After recreation the viewer still holds both chat pictures and stays on the clicked one,
        // index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsNotSent() {
        mChat = openChat();
        tool(R.id.ccp_btn_photo);
        Intent chooser = shadowOf(mChat).getNextStartedActivityForResult().intent;
        shadowOf(mChat).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowCount());
    }

    @Test
    public void copiesDeletesResendsAndClears() throws Exception {
        mChat = openChat();
        sendText("一");
        sendText("二");
        // Both rows must be shown and stored with im state 1 before the menu is used.
        await(() -> rowCount() == 2 && rows().get(0).getImState() == 1 && last().getImState() == 1);
        pause(300);
        ListView list = (ListView) mChat.findViewById(R.id.im_chat_list);
        // The long-click listener is invoked directly with a fresh view of row 0; its copy item
        // puts the row's text on the clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_menu_copy).performClick();
        ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("一", clip.getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_menu_delete).performClick();
        // Deleting row 1 removes it from both the list and the store.
        await(() -> rowCount() == 1 && rows().size() == 1);

        // the relay refuses while B blocks A: the row fails, then resends
        postAsPeer("Blacklist.add", "otherUserId=" + com.lannovo.alarm.Account.getInstance(mApp).getUid());
        sendText("三");
        // While mPeer blocks A the send fails and row 1 takes im state 2; the block is lifted
        // before the resend.
        await(() -> rowCount() == 2 && item(1).getImState() == 2);
        postAsPeer("Blacklist.remove", "otherUserId=" + com.lannovo.alarm.Account.getInstance(mApp).getUid());
        View error = row(1).findViewById(R.id.error_Icon);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        // The error icon asks to resend; its positive button sends again and the row reaches state
        // 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "三".equals(mPeer.lastText(1)) && last().getImState() == 1);

        mChat.findViewById(R.id.ccp_clear_history).performClick();
        // Clearing history empties both the stored session and the list.
        await(() -> CCPSqliteManager.getInstance().queryMessageCountBySessionId(mPeer.mVoip) == 0);
        await(() -> rowCount() == 0);
    }

    @Test
    public void blacklistsThePeerFromTheChatMenu() throws Exception {
        mChat = openChat();
        View menu = mChat.findViewById(R.id.ccp_title_menu);
        ((ViewGroup) mChat.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        // The first child of the right action bar container, clicked just above, opened this menu.
        assertEquals(View.VISIBLE, menu.getVisibility());
        TextView black = (TextView) mChat.findViewById(R.id.ccp_addto_black_list);
        assertEquals("加入黑名单", black.getText().toString());
        black.performClick();
        await(() -> "msg_notice_add_black".equals(mPeer.lastText(7)));
        // Adding to the blacklist sends mPeer a kind 7 notice and sets the static isInBlack flag,
        // after which sending is refused with a toast.
        assertTrue(CcpChatController.isInBlack());
        sendText("还在吗");
        assertEquals("对方在你的黑名单中，无法发送", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) mChat.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        // The same menu item now offers removal and sends the matching notice.
        assertEquals("移出黑名单", black.getText().toString());
        black.performClick();
        await(() -> "msg_notice_remove_black".equals(mPeer.lastText(7)));
        assertFalse(CcpChatController.isInBlack());

        // B's notice blocks A's sending the other way
        mPeer.sendText("msg_notice_add_black", mPeer.userData(7));
        // A notice from mPeer sets the static mChatStatus that blocks A's sending.
        await(() -> "err.letter.blackBlocked".equals(CcpChatController.mChatStatus));
    }

    @Test
    public void playsTruthAndBetGames() throws Exception {
        mChat = openChat();
        tool(R.id.ccp_btn_the_truth);
        await(() -> mPeer.lastText(5) != null);
        pause(500);
        String shown = ((TextView) row(0).findViewById(R.id.file_name_left)).getText().toString();
        // The truth prompt mPeer received as kind 5 appears in row 0.
        assertTrue(shown, shown.contains(mPeer.lastText(5)));

        betAgainstPeer(CCPUserData.BET_CONTENT_SCISSORS);
        await(() -> rowCount() == 4);
        // Clicking row 3's icon plays stone, which beats mPeer's scissors, so the kind 10000
        // result names mPeer as loser.
        row(3).findViewById(R.id.im_chatting_file_icon).performClick();
        await(() -> mPeer.lastText(10000) != null);
        IMChatMessageDetail result = CCPSqliteManager.getInstance().queryLastedMessagesByType(mPeer.mVoip, 10000);
        assertEquals("小明", result.mUserData.first);
        assertEquals("小红", result.mUserData.loser);
    }

    @Test
    public void leavingTheChatRightAfterABetDrawStillSendsTheResult() throws Exception {
        mChat = openChat();
        betAgainstPeer(CCPUserData.BET_CONTENT_STONE);
        await(() -> rowCount() == 3);
        row(2).findViewById(R.id.im_chatting_file_icon).performClick(); // stone too: a draw
        // The chat screen is paused, stopped and destroyed right after the draw; the result must
        // still reach mPeer.
        mChatController.pause().stop().destroy();
        await(() -> mPeer.lastText(10000) != null);
        // Lets work left posted by the destroyed screen run inside the test.
        pause(1500);
    }

    @Test
    public void tipsAndNotifiesNewMessagesOutsideTheChat() throws Exception {
        List<Intent> tips = new ArrayList<Intent>();
        // Collects each SHOW_NEW_TIP local broadcast for the checks below.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tips.add(intent);
            }
        }, new IntentFilter("cxwx.action.SHOW_NEW_TIP"));
        // no chat screen in front (the flag an earlier test's screen left behind is cleared)
        PreferenceManager.getInstance(mApp).putSharedBoolean("key_chat_activity_foreground", false);
        mPeer.sendText("在吗", mPeer.userData(1));
        await(() -> !tips.isEmpty());
        // A message arriving with no chat in front sends a message tip and posts notification 1,
        // whose intent opens the chat with mPeer.
        assertEquals("message", tips.get(0).getStringExtra("extra_id"));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(mPeer.mVoip, ((User) open.getSerializableExtra("target_user")).mSubAccount.voipAccount);

        tips.clear();
        // Recounting unread messages broadcasts a tip whose extra_data is 1, the one unread
        // message.
        MessageTipHelper.getInstance().initMessageUnreadNum();
        await(() -> !tips.isEmpty());
        assertEquals(1, tips.get(0).getIntExtra("extra_data", 0));
        // Opening the chat through the notification's intent shows the message and leaves no new
        // messages counted.
        mChat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        await(() -> rowCount() == 1);
        assertEquals(0, CCPSqliteManager.getInstance().queryNewMessagesCount());
    }
}
