/*
 * Drives the app's feed list, photo detail, notice and message screens under Robolectric against
 * the TestHost server. setUp clears the message databases, restarts TestHost and logs in as "she".
 * She uploads and publishes a ring, adds a photo and comments on the ring. Then "he" logs in and
 * likes her, so every test starts as him. Tests switch users with TestHost.login, call the server
 * directly with TestHost.request, and use TestHost.waitFor to block until an asynchronous load or
 * UI change lands. The helpers reach a screen's list fragment and rows, type into the comment box,
 * and check which activity was launched next.
 */
package com.lannovo.alarm.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.Notice;
import com.lannovo.alarm.push.manager.SchemaManager;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.FeedListActivity;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.MessageActivity;
import com.lannovo.alarm.ui.activity.NoticeActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.fragment.BaseListFragment;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.MessageTipHelper;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** She publishes a ring and a photo; he likes her and works with them through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * User ids returned by TestHost.login, and the ids of the ring and photo she creates; all are
     * set again in every setUp.
     */
    private String mHer;
    private String mHim;
    private String mRing;
    private String mPhoto;

    /** The message databases outlive a test (TestAlarmApplication forgets the singletons). */
    private static void forget() {
        // Drops every database whose name starts with "message_". It runs both before and after
        // each test, so unread state from another test or run never carries over.
        for (String db : TestHost.context().databaseList()) {
            if (db.startsWith("message_")) {
                TestHost.context().deleteDatabase(db);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        forget();
        // Marks external storage as mounted so code that checks its state goes on to write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // replies are downloaded into this folder, fixed at class load; other tests clear it
        new java.io.File(Constants.Path.CACHE).mkdirs();
        // lets requests a test before left on their way end first
        TestHost.stop();
        // The server is stopped first and then started fresh, so each test begins with a new one.
        TestHost.start();
        // Same coordinates as her ring's publish call below.
        Account.getInstance(TestHost.context()).setLocation(39.9, 116.4);
        mHer = TestHost.login("she");
        // Uploads the bytes under the "media" field, publishes a ring with the returned resource
        // name, and keeps the ring id from the detail reply.
        mRing = ApiResponse.getRingDetail(TestHost.request(ApiRequest.getPublishRequest(
                upload(Constants.Url.MEDIA_UPLOAD, "media", "#!AMR\n".getBytes()), "", "她的铃声", false, "起床", 116.4, 39.9)))
                .result.mRingId;
        // Base64-decoded image bytes are uploaded under the "image" field, and the returned
        // resource name is added to her photos.
        mPhoto = ApiResponse.getUserPhotoAddResponse(TestHost.request(ApiRequest.getUserPhotoAddRequest(
                upload(Constants.Url.IMAGE_UPLOAD, "image", java.util.Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")))))
                .result.mId;
        // Her own comment, so the ring starts with one comment, as feedsOfEachKind checks.
        TestHost.request(ApiRequest.getSendRingComment(mRing, "早", null));
        mHim = TestHost.login("he");
        // He likes her, but she does not like him back; the feed kinds and their row counts depend
        // on this.
        TestHost.request(ApiRequest.getUserLikeAddRequest(mHim, mHer));
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
        forget();
    }

    /**
     * Sends "sys" plus the logged-in user's info as form fields with data as file "f". The reply
     * parser follows the field: the media reply for "media", the image reply for anything else.
     */
    private static String upload(String url, String field, byte[] data) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sys", "android");
        UrlTranslatorImpl.appendUserInfo(TestHost.context(), params);
        String reply = MediaUpload.doUploadFile(url, params, field, "f", "", data);
        return "media".equals(field) ? ApiResponse.getMediaUploadResponse(reply).result.mResourceName
                : ApiResponse.getImageUploadResponse(reply).result.mResourceName;
    }

    /**
     * Every screen under test hosts its list fragment in root_container.
     */
    private static BaseListFragment pane(Activity activity) {
        return (BaseListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.root_container);
    }

    /**
     * Waits through TestHost.waitFor until the page list holds exactly count items, then returns
     * that list. A smaller or larger count keeps waiting.
     */
    private static List<?> rows(final BaseListFragment pane, final int count) {
        TestHost.waitFor(() -> pane.getListBusiness().getPageDataList().size() == count);
        return pane.getListBusiness().getPageDataList();
    }

    private static View row(BaseListFragment pane, int position) {
        ListView list = pane.getListView();
        // The test counts data rows only, while adapter positions include the header views.
        // Passing no convertView builds a fresh view from the current data.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** Types into the comment box once it is open and sends. */
    private static void send(Activity activity, String text) {
        // The box opens asynchronously after a comment button or line is tapped, so the text is
        // set only once it is visible.
        TestHost.waitFor(() -> activity.findViewById(R.id.input_comment_root).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.input_comment_edit)).setText(text);
        activity.findViewById(R.id.send_comment_btn).performClick();
    }

    private static void started(Activity activity, Class<?> type) {
        // Takes the next recorded start, so repeated calls check launches in the order they
        // happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** The count of a list reply. */
    private static int count(RequestInfo request) throws Exception {
        // Asks the server directly, not the screen, and reads "count" from the reply's "res"
        // object.
        return JsonParser.parseString(TestHost.request(request)).getAsJsonObject().getAsJsonObject("res")
                .get("count").getAsInt();
    }

    @Test
    public void feedsOfEachKind() throws Exception {
        // Starts on feed kind 0; the title menu later switches to kinds 1 to 4.
        Activity activity = Robolectric.buildActivity(FeedListActivity.class,
                new Intent(TestHost.context(), FeedListActivity.class).putExtra("extra_id", 0)).setup().get();
        BaseListFragment pane = pane(activity);
        // Two rows: the photo at position 0 and her ring at position 1; the item clicks further
        // down rely on this order.
        Feed ring = (Feed) rows(pane, 2).get(1);
        assertEquals(mRing, ring.mFeedId);
        assertEquals(1, ring.mCommentList.size());

        // fav, then un-fav
        row(pane, 1).findViewById(R.id.fav_count_txt).performClick();
        // Each tap toggles the fav state. The test waits on the business's ext state because row
        // views are rebuilt on every call.
        TestHost.waitFor(() -> ((ListBusiness) pane.getListBusiness()).getExt().isFav(mRing));
        row(pane, 1).findViewById(R.id.fav_count_txt).performClick();
        TestHost.waitFor(() -> !((ListBusiness) pane.getListBusiness()).getExt().isFav(mRing));
        // After fav and un-fav, the server's fav list is empty again.
        assertEquals(0, count(ApiRequest.getRingFavListRequest()));

        // a comment, then a reply to it, shown in the row at once
        row(pane, 1).findViewById(R.id.comment_count_txt).performClick();
        send(activity, "好听");
        // Her setUp comment plus his makes 2.
        TestHost.waitFor(() -> ring.mCommentList.size() == 2);
        ViewGroup lines = (ViewGroup) row(pane, 1).findViewById(R.id.comment_content_root);
        // The newest comment is the first line, formatted as nick, a full-width colon, then the
        // content.
        assertEquals("he：好听", ((TextView) lines.getChildAt(0)).getText().toString());
        // Tapping a comment line opens the box as a reply to that comment. He is replying to his
        // own comment, so the new line reads he-replies-to-he.
        lines.getChildAt(0).performClick();
        send(activity, "谢谢");
        TestHost.waitFor(() -> ring.mCommentList.size() == 3);
        lines = (ViewGroup) row(pane, 1).findViewById(R.id.comment_content_root);
        assertEquals("he回复he：谢谢", ((TextView) lines.getChildAt(0)).getText().toString());
        // Sending closes the comment box.
        assertEquals(View.GONE, activity.findViewById(R.id.input_comment_root).getVisibility());

        // set an alarm, preview the ring, open the photo
        row(pane, 1).findViewById(R.id.set_alarms_btn).performClick();
        started(activity, AddAlarmActivity.class);
        row(pane, 1).findViewById(R.id.cover_image).performClick();
        started(activity, ListRingPreviewActivity.class);
        // With headers skipped, item 0 is the photo and item 1 is the ring; each opens its own
        // detail screen.
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        started(activity, FeedPhotoDetailActivity.class);
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount() + 1, 0);
        started(activity, RingDetailActivity.class);

        // the title picks the other kinds: he likes her, she does not like him
        int[] ids = {R.id.like_both_text, R.id.like_me_text, R.id.me_like_text, R.id.nearby_text};
        // Expected rows for each kind: both-like and likes-me are 0 because she does not like him,
        // I-like is 2, and nearby is 1. Choosing entry i should set the fragment's type to i + 1.
        int[] counts = {0, 0, 2, 1};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(R.id.actionbar_title).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(ids[i]).performClick();
            rows(pane, counts[i]);
            assertEquals(i + 1, ((com.lannovo.alarm.ui.fragment.FeedListFragment) pane).getCurrentType());
        }
        // Once she likes him back, the both-like kind shows two rows.
        TestHost.login("she");
        TestHost.request(ApiRequest.getUserLikeAddRequest(mHer, mHim));
        TestHost.login("he");
        activity.findViewById(R.id.actionbar_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.like_both_text).performClick();
        rows(pane, 2);
    }

    @Test
    public void photoDetailWithComments() throws Exception {
        Activity activity = Robolectric.buildActivity(FeedPhotoDetailActivity.class,
                new Intent(TestHost.context(), FeedPhotoDetailActivity.class).putExtra("extra_id", mPhoto))
                .setup().get();
        BaseListFragment pane = pane(activity);
        // The photo starts with no comments.
        rows(pane, 0);
        ListView list = pane.getListView();
        View header = null;
        // Header rows come before the data rows. The loop scans adapter views from position 0
        // until one contains the user nick view.
        for (int i = 0; header == null; i++) {
            header = list.getAdapter().getView(i, null, list).findViewById(R.id.user_nick_text);
        }
        View nick = header;
        // The header fills in asynchronously, so the test waits for her nick to appear.
        TestHost.waitFor(() -> "she".equals(((TextView) nick).getText().toString()));
        ((View) header.getParent().getParent()).findViewById(R.id.comment_count_txt).performClick();
        send(activity, "真美");
        rows(pane, 1);
        // Tapping the first comment opens the box as a reply to it.
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        send(activity, "同意");
        // The reply is newest, so it is listed first and points back to the first comment through
        // mReplyTo.
        Comment reply = (Comment) rows(pane, 2).get(0);
        assertEquals("同意", reply.mContent);
        assertNotNull(reply.mReplyTo);
        assertEquals("真美", reply.mReplyTo.mContent);
    }

    @Test
    public void noticesFromHerActions() throws Exception {
        TestHost.login("she");
        // Her "kiss" magic emoji to him gives him a single notice.
        TestHost.request(ApiRequest.getMagicEmojiRequest(mHim, "kiss", null));
        TestHost.login("he");
        Activity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        BaseListFragment pane = pane(activity);
        Notice kiss = (Notice) rows(pane, 1).get(0);
        assertEquals("亲了你一下", kiss.mContent);
        assertFalse(row(pane, 0).findViewById(R.id.new_comment_tip).getVisibility() == View.VISIBLE); // no unread mark
        assertEquals(mHer, kiss.mUser.mUserId);

        // a smile back
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        // Tapping a notice opens a bottom dialog; choosing smile opens a second dialog whose send
        // button replies to the notice.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_smile).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
        // blacklist add and remove
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        // Each blacklist choice toggles. The first adds her, seen in the notice and the server's
        // list of 1. The second removes her, confirmed by the toast and a list of 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_blacklist).performClick();
        TestHost.waitFor(() -> kiss.isInBlack());
        assertEquals(1, count(ApiRequest.getBlacklistListRequest()));
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_blacklist).performClick();
        TestHost.waitFor(() -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(ApiRequest.getBlacklistListRequest()));
        // notices push off, then on
        assertTrue(Settings.getInstance(activity).isEnableMessagePush());
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_not_notify).performClick();
        TestHost.waitFor(() -> !Settings.getInstance(activity).isEnableMessagePush());
        pane.getListView().performItemClick(null, pane.getListView().getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_not_notify).performClick();
        TestHost.waitFor(() -> Settings.getInstance(activity).isEnableMessagePush());

        // she got the smile as a reply to her kiss; she likes his ring... he has none: she sets an alarm with her own ring
        TestHost.login("she");
        Activity hers = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // She sees one notice: his smile, typed "laugh" and replying to her "kiss".
        Notice smile = (Notice) rows(pane(hers), 1).get(0);
        assertEquals("laugh", smile.mType);
        assertEquals("kiss", smile.mReplyType);

        // a like on his ring opens the ring from the notice
        TestHost.login("he");
        // He publishes a ring of his own, at coordinates 0, 0, so she can like it.
        String his = ApiResponse.getRingDetail(TestHost.request(ApiRequest.getPublishRequest(
                upload(Constants.Url.MEDIA_UPLOAD, "media", "#!AMR\n".getBytes()), "", "他的", false, "起床", 0, 0)))
                .result.mRingId;
        TestHost.login("she");
        TestHost.request(ApiRequest.getRingAddLike(his));
        TestHost.login("he");
        // Reloads his first notice screen; the new like is listed before the earlier kiss.
        pane.setupData(true);
        Notice like = (Notice) rows(pane, 2).get(0);
        assertEquals("like", like.mType);
        // Tapping the ring name on a like notice opens the ring detail with the liked ring's id.
        row(pane, 0).findViewById(R.id.clock_name_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(his, intent.getStringExtra("extra_id"));
    }

    @Test
    public void messageTabTips() throws Exception {
        TestHost.login("she");
        // Her "ogle" gives him one notice.
        TestHost.request(ApiRequest.getMagicEmojiRequest(mHim, "ogle", null));
        TestHost.login("he");
        // a chat message from her, as the chat service stores it
        IMChatMessageDetail chat = IMChatMessageDetail.getGroupItemMessageReceived("m1", 1, "voip-she", "voip-she");
        chat.setMessageContent("在吗");
        CCPUserData data = new CCPUserData();
        data.uid = mHer;
        data.name = "she";
        chat.setUserData(GsonUtil.toJson(data));
        CCPSqliteManager.getInstance().insertIMMessage(chat);

        Activity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) tab.findViewById(R.id.root_container);
        // Child 0 is the comment row and child 1 the notice row; chat sessions come after them,
        // giving three children here.
        TextView noticeTip = (TextView) rows.getChildAt(1).findViewById(R.id.ccp_unread_count);
        TestHost.waitFor(() -> noticeTip.getVisibility() == View.VISIBLE);
        assertEquals("1", noticeTip.getText().toString());
        assertEquals(3, rows.getChildCount());
        View session = rows.getChildAt(2);
        assertEquals("she", ((TextView) session.findViewById(R.id.ccp_user_name)).getText().toString());
        assertEquals("在吗", ((TextView) session.findViewById(R.id.ccp_last_msg)).getText().toString());
        assertEquals("1", ((TextView) session.findViewById(R.id.ccp_unread_count)).getText().toString());
        // opening it starts the chat: the chat service is not up yet, so it is started first
        session.performClick();
        // The service start is recorded on the application's shadow, not on the tab activity.
        assertEquals(CcpDaemonService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // reading the notices clears their tip
        rows.getChildAt(1).performClick();
        started(tab, NoticeActivity.class);
        // Loading the notice list marks its one notice as read, which hides the tab's notice tip.
        Activity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        rows(pane(notices), 1);
        TestHost.waitFor(() -> noticeTip.getVisibility() == View.GONE);
        // her next notice: the tip counts only the notices newer than those read
        TestHost.login("she");
        TestHost.request(ApiRequest.getMagicEmojiRequest(mHim, "kiss", null));
        TestHost.login("he");
        // Recounts unread notices; only the kiss sent after the read counts.
        MessageTipHelper.getInstance().initNoticeUnreadNum();
        TestHost.waitFor(() -> noticeTip.getVisibility() == View.VISIBLE);
        assertEquals("1", noticeTip.getText().toString());

        // a push about a comment shows the comment tip
        TextView commentTip = (TextView) rows.getChildAt(0).findViewById(R.id.ccp_unread_count);
        assertFalse(commentTip.getVisibility() == View.VISIBLE);
        // A push of type "comment_c" is enough to show the comment tip.
        SchemaManager.handleSchemaForPush(tab, "{\"a\":\"Message\",\"p\":{\"type\":\"comment_c\"}}");
        TestHost.waitFor(() -> commentTip.getVisibility() == View.VISIBLE);
    }

    @Test
    public void messageTabShowsCommentAndNoticeCounts() throws Exception {
        // Still as him, he comments on her ring and likes it; as "she", the tab then shows 1 for
        // comments and 1 for notices.
        TestHost.request(ApiRequest.getSendRingComment(mRing, "好听", null));
        TestHost.request(ApiRequest.getRingAddLike(mRing));
        TestHost.login("she");
        Activity tab = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) tab.findViewById(R.id.root_container);
        TextView commentTip = (TextView) rows.getChildAt(0).findViewById(R.id.ccp_unread_count);
        TextView noticeTip = (TextView) rows.getChildAt(1).findViewById(R.id.ccp_unread_count);
        TestHost.waitFor(() -> commentTip.getVisibility() == View.VISIBLE && noticeTip.getVisibility() == View.VISIBLE);
        assertEquals("1", commentTip.getText().toString());
        assertEquals("1", noticeTip.getText().toString());
    }

    @Test
    public void noticesLoadAgainOnTapAfterAFailedLoad() throws Exception {
        // As him, an "ogle" to her gives her one notice to load.
        TestHost.request(ApiRequest.getMagicEmojiRequest(mHer, "ogle", null));
        TestHost.login("she");
        // Kept so it can be restored. Pointing BASE at a closed port makes every request fail
        // until it is reset.
        String base = Constants.Url.BASE;
        // nothing listens on port 1: the first load fails
        Constants.Url.BASE = "http://127.0.0.1:1/s/api?";
        Activity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        View retry = pane(notices).getListView().getLoadMoreView();
        TextView footer = (TextView) retry.findViewById(R.id.load_txt);
        TestHost.waitFor(() -> "加载失败，点击重试".equals(footer.getText().toString()));
        // Restored before the tap, so the retry reaches TestHost.
        Constants.Url.BASE = base;
        // Tapping the footer after a failure runs the load again.
        retry.performClick();
        assertEquals("ogle", ((Notice) rows(pane(notices), 1).get(0)).mType);
    }
}
