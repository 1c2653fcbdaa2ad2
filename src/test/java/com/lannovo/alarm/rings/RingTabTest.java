/*
 * Checks the ring tab: the top list, its tag buttons, the ring guide, the banner, and links inside
 * its web page. He is signed in as a man, so by default the lists show only women's rings.
 * Changing the sex filter, picking a tag, or publishing at a location changes which rings appear
 * and in what order. Each tag button starts RingTagActivity, whose list pane is read through rows.
 */
package com.lannovo.alarm.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.GuideRingActivity;
import com.lannovo.alarm.ui.activity.RingTagActivity;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.RingTopActivity;
import com.lannovo.alarm.ui.activity.WebviewActivity;
import com.lannovo.alarm.ui.fragment.BaseListFragment;
import com.lannovo.alarm.ui.view.HomeBannerView;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingTabTest extends RingsTestBase {

    @Test
    public void topRingsShowTheOtherSexUntilTheFilterChanges() throws Exception {
        // A second ring of his, newer than mHisRing. Liking mHisRing makes it the one that should
        // lead once men's rings are shown.
        publish("又一个", "喝水", false);
        TestHost.request(ApiRequest.getRingAddLike(mHisRing));
        RingTopActivity top = open(RingTopActivity.class);
        BaseListFragment pane = pane(top);
        // With the default filter, only her ring is listed.
        assertEquals(mHerRing, ((Ring) rows(pane, 1).get(0)).mRingId);

        top.findViewById(R.id.sex_filter_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.only_boy).performClick();
        // the most liked ring leads, though a newer one follows
        TestHost.waitFor(() -> mHisRing.equals(((Ring) rows(pane, 2).get(0)).mRingId));
        // The chosen filter is saved in preferences, which is why RingsTestBase clears it before
        // each test.
        assertEquals("M", PreferenceManager.getInstance(top).getSharedString("sex_filter", null));
    }

    @Test
    public void ringGuideOpensOnceTheAlarmGuideIsDone() {
        // RingsTestBase marks the ring guide as done, so it is reset here; the ring guide must
        // also wait for the alarm guide.
        GuideHelper.setGuide("guide_ring", false);
        GuideHelper.setGuide("guide_alarm", false);
        // No activity is started while the alarm guide is still pending.
        assertNull(shadowOf(open(RingTopActivity.class)).getNextStartedActivity());
        GuideHelper.setGuide("guide_alarm", true);
        started(open(RingTopActivity.class), GuideRingActivity.class);
    }

    @Test
    public void tagOpensItsRingsOfTheOtherSex() {
        RingTopActivity top = open(RingTopActivity.class);
        rows(pane(top), 1);
        inList(pane(top).getListView(), R.id.ring_hot_more_btn).performClick();
        // This tag button starts RingTagActivity. Its title is the tag her ring was published
        // with, and her ring is its only row.
        inList(pane(top).getListView(), R.id.ring_hot_wakeup_btn).performClick();
        RingTagActivity tag = open(RingTagActivity.class, started(top, RingTagActivity.class));
        assertEquals("起床", ((TextView) tag.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(mHerRing, ((Ring) rows(pane(tag), 1).get(0)).mRingId);
    }

    /**
     * Opens the top list, waits for its single row, presses one tag button, and returns the tag
     * screen that was started.
     */
    private RingTagActivity openTag(int button) {
        RingTopActivity top = open(RingTopActivity.class);
        rows(pane(top), 1);
        inList(pane(top).getListView(), button).performClick();
        return open(RingTagActivity.class, started(top, RingTagActivity.class));
    }

    @Test
    public void taTagShowsRingsOfLikedUsersAndNearbyTagRingsCloseBy() throws Exception {
        Account me = Account.getInstance(TestHost.context());
        // He likes her as a user, so the ta tag lists her ring.
        TestHost.request(ApiRequest.getUserLikeAddRequest(me.getUid(), mHer));
        assertEquals(mHerRing, ((Ring) rows(pane(openTag(R.id.ring_hot_ta_btn)), 1).get(0)).mRingId);

        me.setLocation(39.9, 116.4); // the rings above were published far from here
        // publish reads the account's coordinates, so this ring is placed at the point just set.
        String near = publish("身边的铃声", "运动", false);
        assertEquals(near, ((Ring) rows(pane(openTag(R.id.ring_hot_shenbian_btn)), 1).get(0)).mRingId);
    }

    @Test
    public void hotNewAndClassicListHerRingsByLikesAgeAndFavourites() throws Exception {
        signIn("she", "F");
        String second = publish("第二个", "喝水", false);
        String third = publish("第三个", "睡觉", false);
        signIn("he", "M");
        // Her first ring gets the only like and her second ring the only favourite, leaving her
        // third ring the newest, with neither.
        TestHost.request(ApiRequest.getRingAddLike(mHerRing));
        TestHost.request(ApiRequest.getRingAddFavRequest(second));
        RingTopActivity top = open(RingTopActivity.class);
        rows(pane(top), 3);
        int[] buttons = {R.id.ring_hot_hot_btn, R.id.ring_hot_new_btn, R.id.ring_hot_jingdian_btn};
        // Expected order for each button. Hot puts the liked ring first and then the rest newest
        // first. New is newest first. Classic puts the favourite first and then the rest newest
        // first.
        String[][] orders = {{mHerRing, third, second}, {third, second, mHerRing}, {second, third, mHerRing}};
        for (int i = 0; i < buttons.length; i++) {
            inList(pane(top).getListView(), buttons[i]).performClick();
            // Each button starts a new tag screen, which is opened and read before the next button
            // is pressed.
            List<?> rings = rows(pane(open(RingTagActivity.class, started(top, RingTagActivity.class))), 3);
            for (int j = 0; j < 3; j++) {
                assertEquals(orders[i][j], ((Ring) rings.get(j)).mRingId);
            }
        }
    }

    /**
     * Builds list positions from 0 until it meets the HomeBannerView header, then returns that
     * header's first child as the Gallery.
     */
    private static Gallery banner(RingTopActivity top) {
        ListView list = pane(top).getListView();
        for (int i = 0; ; i++) {
            View header = list.getAdapter().getView(i, null, list);
            if (header instanceof HomeBannerView) {
                return (Gallery) ((ViewGroup) header).getChildAt(0);
            }
        }
    }

    @Test
    public void bannerStaysHiddenWithoutBannersAndATapOpensItsLink() throws Exception {
        RingTopActivity empty = open(RingTopActivity.class);
        rows(pane(empty), 1);
        // No banner exists on the server yet, so the gallery stays hidden.
        assertEquals(View.GONE, banner(empty).getVisibility());

        // One banner with a one-byte image and a link to a local page.
        TestHost.server().addBanner("活动", new byte[] {1}, "http://127.0.0.1/page");
        signIn("other", "F"); // the banner request carries the user: not the answer cached above
        RingTopActivity top = open(RingTopActivity.class);
        Gallery gallery = banner(top);
        TestHost.waitFor(() -> gallery.getVisibility() == View.VISIBLE);
        // Tapping the selected banner opens the web screen on the banner's link, titled with the
        // app name.
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        WebviewActivity web = open(WebviewActivity.class, started(top, WebviewActivity.class));
        assertEquals("http://127.0.0.1/page",
                shadowOf((WebView) web.findViewById(R.id.custom_webview)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.app_name),
                ((TextView) web.findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void webviewSubjectLinksOpenARingOrAPhoto() {
        WebviewActivity web = open(WebviewActivity.class, new android.content.Intent(TestHost.context(),
                WebviewActivity.class).putExtra("extra_data", "http://127.0.0.1/page"));
        WebView view = (WebView) web.findViewById(R.id.custom_webview);
        // Shared prefix of a percent-encoded subject link; the two calls complete it with type S
        // and with type P.
        String link = "xalarm://Subject?params=%7B%22subjectId%22%3A%225%22%2C%22type%22%3A%22";
        // The web view client is called directly, as the page's navigation would call it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link + "S%22%7D");
        started(web, RingDetailActivity.class);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link + "P%22%7D");
        started(web, FeedPhotoDetailActivity.class);
    }
}
