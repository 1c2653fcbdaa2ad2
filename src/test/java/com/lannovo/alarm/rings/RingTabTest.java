package com.lannovo.alarm.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.activity.GuideRingActivity;
import com.lannovo.alarm.ui.activity.RingTagActivity;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.RingTopActivity;
import com.lannovo.alarm.ui.activity.WebviewActivity;
import com.lannovo.alarm.ui.fragment.BaseListFragment;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RingTabTest extends RingsTestBase {

    @Test
    public void topRingsShowTheOtherSexUntilTheFilterChanges() {
        RingTopActivity top = open(RingTopActivity.class);
        BaseListFragment pane = pane(top);
        assertEquals(mHerRing, ((Ring) rows(pane, 1).get(0)).mRingId);

        top.findViewById(R.id.sex_filter_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.only_boy).performClick();
        TestHost.waitFor(() -> mHisRing.equals(((Ring) rows(pane, 1).get(0)).mRingId));
        assertEquals("M", PreferenceManager.getInstance(top).getSharedString("sex_filter", null));
    }

    @Test
    public void ringGuideOpensOnceTheAlarmGuideIsDone() {
        GuideHelper.setGuide("guide_ring", false);
        GuideHelper.setGuide("guide_alarm", false);
        assertNull(shadowOf(open(RingTopActivity.class)).getNextStartedActivity());
        GuideHelper.setGuide("guide_alarm", true);
        started(open(RingTopActivity.class), GuideRingActivity.class);
    }

    @Test
    public void tagOpensItsRingsOfTheOtherSex() {
        RingTopActivity top = open(RingTopActivity.class);
        rows(pane(top), 1);
        inList(pane(top).getListView(), R.id.ring_hot_more_btn).performClick();
        inList(pane(top).getListView(), R.id.ring_hot_wakeup_btn).performClick();
        RingTagActivity tag = open(RingTagActivity.class, started(top, RingTagActivity.class));
        assertEquals("起床", ((TextView) tag.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(mHerRing, ((Ring) rows(pane(tag), 1).get(0)).mRingId);
    }

    @Test
    public void bannerWaitsForBannersAndWebviewOpensALink() {
        RingTopActivity top = open(RingTopActivity.class);
        ListView list = pane(top).getListView();
        rows(pane(top), 1);
        // the server has no banners: the placeholder stays hidden
        assertEquals(View.GONE, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).getVisibility());

        WebviewActivity.launch(top, "", "http://127.0.0.1/page");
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
        String link = "xalarm://Subject?params=%7B%22subjectId%22%3A%225%22%2C%22type%22%3A%22";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link + "S%22%7D");
        started(web, RingDetailActivity.class);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link + "P%22%7D");
        started(web, FeedPhotoDetailActivity.class);
    }
}
