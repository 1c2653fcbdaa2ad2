/*
 * Opens RingDetailActivity and ListRingPreviewActivity over the rings RingsTestBase provides:
 * mHerRing from another user and mHisRing owned by the signed-in one. The tests check what the
 * views show against the ring state detail(id) returns. They cover liking, favourites, replies,
 * alarm counts, audio and video playback, deletion, reporting, fetch failures and the share panel.
 * Playback runs on ShadowMediaPlayer with a media length set per test, and the main looper clock
 * is advanced past that length to make tracks end. TestHost.waitFor carries each asynchronous step
 * to its result.
 */
package com.lannovo.alarm.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.media.Play;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.ListRingPreviewActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.RingTopActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.fragment.BaseListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingDetailTest extends RingsTestBase {

    /**
     * resource_type is passed as the caller gives it; the tests use "V" only for the ring
     * published as a video.
     */
    private RingDetailActivity openDetail(String ringId, String type) {
        return open(RingDetailActivity.class, new Intent(TestHost.context(), RingDetailActivity.class)
                .putExtra("extra_id", ringId).putExtra("resource_type", type));
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailPlaysLikesFavouritesCommentsAndSetsAnAlarm() throws Exception {
        RingTopActivity top = open(RingTopActivity.class);
        rows(pane(top), 1);
        clickRow(pane(top), 0);
        // The first row of the top list opens the detail through the intent it started.
        RingDetailActivity activity = open(RingDetailActivity.class, started(top, RingDetailActivity.class));
        BaseListFragment pane = pane(activity);
        ListView list = pane.getListView();
        // the ring file downloads, then the audio view plays it
        TestHost.waitFor(() -> inList(list, R.id.audio_anim_image).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.like_button).performClick();
        TestHost.waitFor(() -> detail(mHerRing).ext.isLike(mHerRing));
        // The like is in the ring's detail, and the shown count becomes 1.
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.like_count_txt));

        View fav = inList(list, R.id.fav_btn);
        fav.performClick();
        TestHost.waitFor(() -> detail(mHerRing).ext.isFav(mHerRing));
        // A second click takes the favourite back.
        fav.performClick();
        TestHost.waitFor(() -> !detail(mHerRing).ext.isFav(mHerRing));

        activity.findViewById(R.id.comment_button).performClick();
        ((EditText) activity.findViewById(R.id.input_comment_edit)).setText("好听");
        activity.findViewById(R.id.send_comment_btn).performClick();
        rows(pane, 1);
        // Clicking the first comment makes the next one a reply to it.
        clickRow(pane, 0);
        ((EditText) activity.findViewById(R.id.input_comment_edit)).setText("谢谢");
        activity.findViewById(R.id.send_comment_btn).performClick();
        List<?> comments = rows(pane, 2);
        // Newest first: row 0 is the reply, and its mReplyToId is the id of the first comment in
        // row 1.
        assertEquals(((Comment) comments.get(1)).mCommentId, ((Comment) comments.get(0)).mReplyToId);
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.comment_count_txt));
        inList(list, R.id.report_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.alarm_button).performClick();
        // The alarm button hands the whole Ring to AddAlarmActivity.
        assertEquals(mHerRing, ((Ring) started(activity, AddAlarmActivity.class)
                .getSerializableExtra("extra_data")).mRingId);
        // an alarm set with this ring adds one; one set with another ring leaves the count alone
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("cxwx.action.SET_ALARM").putExtra("id", mHerRing));
        broadcasts.sendBroadcast(new Intent("cxwx.action.SET_ALARM").putExtra("id", mHisRing));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the count
        // is read.
        TestHost.idle(100);
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.alarm_count_txt));
    }

    @Test
    public void likesAndCommentsBeforeTheRingHasArrived() throws Exception {
        // as it opens, while its ring is still on its way
        RingDetailActivity activity = Robolectric.buildActivity(RingDetailActivity.class, new Intent(TestHost.context(),
                RingDetailActivity.class).putExtra("extra_id", mHerRing).putExtra("resource_type", "S")).create().start().get();
        // Built only up to start, with no waiting, so the like and comment run before the ring
        // fetch completes.
        activity.findViewById(R.id.like_button).performClick();
        activity.findViewById(R.id.comment_button).performClick();
        ((EditText) activity.findViewById(R.id.input_comment_edit)).setText("好听");
        activity.findViewById(R.id.send_comment_btn).performClick();
        // Both the like and the comment still land.
        TestHost.waitFor(() -> detail(mHerRing).ext.isLike(mHerRing));
        rows(pane(activity), 1);
    }

    @Test
    public void previewOverTheDetailLoopsItsRingAndTheDetailKeepsItsOwn() throws Exception {
        // Every source reports 60 s with no preparation delay, so advancing the clock 61 s runs a
        // track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        RingDetailActivity activity = openDetail(mHerRing, "S");
        ListView list = pane(activity).getListView();
        TestHost.waitFor(() -> inList(list, R.id.audio_anim_image).getVisibility() == View.VISIBLE);
        AlarmApplication app = AlarmApplication.getInstance();
        // The detail's own Play, kept to check later that the preview replaced it and that it
        // comes back.
        Play own = app.fetchRadioPlay();
        TestHost.servePlayer();
        assertTrue(app.getRadioPlayerEngineInterface().isPlaying());

        // The preview of mHisRing takes over the application's radio player.
        open(ListRingPreviewActivity.class, new Intent(activity, ListRingPreviewActivity.class)
                .putExtra("extra_is_preview", true).putExtra("extra_data", detail(mHisRing).result));
        TestHost.servePlayer();
        TestHost.waitFor(() -> app.fetchRadioPlay() != own);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the track ends and starts again
        assertTrue(app.getRadioPlayerEngineInterface().isPlaying());

        inList(list, R.id.play_btn).performClick(); // stop
        inList(list, R.id.play_btn).performClick(); // play again
        // Playing again from the detail restores the detail's own stream.
        assertEquals(own.getStream(), app.fetchRadioPlay().getStream());
        TestHost.servePlayer();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the detail's ring plays once
        // Unlike the preview, the detail's ring stops after one play and its animation hides.
        assertFalse(app.getRadioPlayerEngineInterface().isPlaying());
        assertEquals(View.GONE, inList(list, R.id.audio_anim_image).getVisibility());
    }

    @Test
    public void videoPreviewPlaysInALoopAndAgainAfterAPause() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A ring published as video, read back in full through detail.
        Ring ring = detail(publish("视频铃声", "起床", true)).result;
        ActivityController<ListRingPreviewActivity> controller = Robolectric.buildActivity(
                ListRingPreviewActivity.class, new Intent(TestHost.context(), ListRingPreviewActivity.class)
                        .putExtra("extra_is_preview", true).putExtra("extra_data", ring)).setup();
        SurfaceVideoView video = (SurfaceVideoView) controller.get().findViewById(R.id.record_preview);
        video.surfaceCreated(video.getHolder()); // the window's surface is up
        TestHost.waitFor(() -> {
            // Each poll advances the clock 300 ms so the player's delayed start can run.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return video.isPlaying();
        });
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the video ends and starts again
        assertTrue(video.isPlaying());
        // Pausing and resuming must leave the video playing again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(video.isPlaying());
    }

    @Test
    public void videoRingDownloadsAndPlaysTapPauses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RingDetailActivity activity = openDetail(publish("视频铃声", "起床", true), "V");
        ListView list = pane(activity).getListView();
        // downloaded, then the player starts 200 ms later
        TestHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // The cover image hides once the file has downloaded and the player started.
            return inList(list, R.id.preview_cover_image).getVisibility() == View.GONE;
        });
        SurfaceVideoView video = (SurfaceVideoView) inList(list, R.id.video_view);
        video.surfaceCreated(video.getHolder()); // the window's surface is up
        ShadowLooper.idleMainLooper();
        assertTrue(video.isPlaying());
        // A tap pauses the video and brings back the play button.
        video.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, inList(list, R.id.play_btn).getVisibility());
    }

    @Test
    public void ownRingIsDeletedAnotherIsReported() throws Exception {
        RingDetailActivity mine = openDetail(mHisRing, "S");
        // Only the own ring's detail offers delete; confirming finishes the screen with a toast.
        TestHost.waitFor(() -> findText(mine.getWindow().getDecorView(), "删除") != null);
        findText(mine.getWindow().getDecorView(), "删除").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(mine::isFinishing);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());

        RingDetailActivity hers = openDetail(mHerRing, "S");
        TestHost.waitFor(() -> findText(hers.getWindow().getDecorView(), "举报") != null);
        // Another user's ring offers report instead.
        findText(hers.getWindow().getDecorView(), "举报").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedRingOpenedByIdSaysSoAndCloses() throws Exception {
        // The ring is deleted before the detail opens, so the fetch finds it gone and the screen
        // closes with a toast.
        TestHost.request(ApiRequest.getRingDeleteRequest(mHisRing));
        RingDetailActivity gone = openDetail(mHisRing, "S"); // as a comment or notice row opens it
        TestHost.waitFor(gone::isFinishing);
        assertEquals("铃声已被删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringThatCannotBeFetchedSaysSoInPlaceOfTheDetail() throws Exception {
        // An id with no ring shows the full-screen error and hides the bottom bar.
        RingDetailActivity detail = openDetail("999999", "S");
        View error = detail.findViewById(R.id.fullscreen_error);
        TestHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.bottom_root).getVisibility());
    }

    @Test
    public void previewLikesAndLeadsToTheOwnerAndToAnAlarm() throws Exception {
        RingTopActivity top = open(RingTopActivity.class);
        ListView list = pane(top).getListView();
        rows(pane(top), 1);
        // getHeaderViewsCount skips the header, so the click reaches the first ring row's play
        // button.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.play_btn).performClick();
        ListRingPreviewActivity preview = open(ListRingPreviewActivity.class,
                started(top, ListRingPreviewActivity.class));
        View like = preview.findViewById(R.id.like_ta_btn);
        // The like button gets a tag once the preview has loaded, and only then is it clicked.
        TestHost.waitFor(() -> like.getTag() != null);
        like.performClick();
        TestHost.waitFor(() -> detail(mHerRing).ext.isLike(mHerRing));
        preview.findViewById(R.id.see_ta_btn).performClick();
        // The owner link and the alarm button each start their own screens.
        started(preview, TaUserInfoActivity.class);
        preview.findViewById(R.id.set_alarm_btn).performClick();
        started(preview, AddAlarmActivity.class);
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void sharePanelOffersEachPlatformAndSharesThroughIt() {
        RingDetailActivity activity = openDetail(mHerRing, "S");
        ListView list = pane(activity).getListView();
        // A filled date means the detail has loaded.
        TestHost.waitFor(() -> ((TextView) inList(list, R.id.date_txt)).length() > 0);
        String[] names = {"微信好友", "朋友圈", "新浪微博", "QQ"};
        int[] items = {R.id.share_menu_item1, R.id.share_menu_item2, R.id.share_menu_item3, R.id.share_menu_item4};
        // Each round opens the panel again, checks item i's label and clicks it; the click closes
        // the panel.
        for (int i = 0; i < items.length; i++) {
            inList(list, R.id.share_btn).performClick();
            // The latest popup is null until the panel is first shown.
            TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(names[i], text(panel.getContentView(), items[i]));
            panel.getContentView().findViewById(items[i]).performClick();
            assertFalse(panel.isShowing());
        }
    }
}
