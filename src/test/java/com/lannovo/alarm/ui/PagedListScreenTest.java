/*
 * Drives the paged "liked users" screen end to end against a local Server. It points the app's
 * host preference at that server, logs in, registers 25 other users over raw HTTP and likes each
 * one. It then checks that TaListActivity for TYPE_ME_LIKE shows a first page of 20 rows, loads
 * the other 5 on scroll, and shows the footer's no-more text on the next scroll. A TYPE_LIKE_ME
 * screen, where nobody likes the user, must show the full-screen empty view instead of the list.
 * Every controller that open creates is kept so tearDown can destroy it, log out and stop the
 * server.
 */
package com.lannovo.alarm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.ui.activity.TaListActivity;
import com.lannovo.alarm.ui.fragment.TaFragment;
import com.lannovo.alarm.ui.view.EnhanceListView;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A single-pane paged list (TaListActivity) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PagedListScreenTest {

    /**
     * Started inside the test on a port the server picks, and stopped in tearDown.
     */
    private Server mServer;
    /**
     * Holds both the plain host Activity and the TaListActivity controller for every call to open,
     * so none outlive the test.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        // leave no screen, session or server behind for later tests
        for (ActivityController<?> screen : mScreens) {
            // The calls follow the Android lifecycle order; destroying a screen without pausing
            // and stopping it first would skip those callbacks.
            screen.pause().stop().destroy();
        }
        Account.getInstance(TestHost.context()).logout();
        mServer.stop();
    }

    @Test
    public void likedUsersListPagesAndEmptyListShowsEmptyView() throws Exception {
        // Port 0 leaves the choice to the server; port() then reports the one it bound, which the
        // host URL needs.
        mServer = Server.start(0);
        String host = "http://127.0.0.1:" + mServer.port();
        // Written before TestHost.login and before any screen opens, so everything that reads this
        // key afterwards sees the local server.
        PreferenceManager.getInstance(TestHost.context()).putSharedString("key_server_host", host);
        String me = TestHost.login("me");
        // 25 likes make one full page of 20 and a second page of 5, which the row counts below
        // check.
        for (int i = 0; i < 25; i++) {
            // others sign up on their own phones
            String other = JsonParser.parseString(post(host, "cmd=User.registry&thirdType=QQ&thirdId=u" + i
                    + "&nickName=u" + i + "&sex=F")).getAsJsonObject().getAsJsonObject("res").get("userId").getAsString();
            // The likes are sent as "me" in order u0 to u24, so u24 is the newest and must head
            // the list.
            TestHost.request(ApiRequest.getUserLikeAddRequest(me, other));
        }

        TaListActivity activity = open("我喜欢的", TaFragment.TYPE_ME_LIKE);
        assertEquals("我喜欢的", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
        final EnhanceListView list = (EnhanceListView) activity.findViewById(android.R.id.list);
        TestHost.waitFor(() -> rows(list) == 20);
        // newest like first
        assertEquals("u24", ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.name_txt))
                .getText().toString());
        // After a pause the count must still be 20, proving that the second page is not fetched
        // until the user scrolls.
        TestHost.idle(300);
        assertEquals(20, rows(list));

        // Scrolling to the last position reaches the load-more footer, which asks for page two: 20
        // + 5 gives 25 rows.
        list.smoothScrollToPosition(list.getCount() - 1);
        TestHost.waitFor(() -> rows(list) == 25);
        // the page after the last is empty: the footer says there is no more
        list.smoothScrollToPosition(list.getCount() - 1);
        final TextView footer = (TextView) list.getLoadMoreView().findViewById(R.id.load_txt);
        TestHost.waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.load_more_no), footer.getText().toString());

        // Nobody has liked "me", so this list's first page comes back empty.
        TaListActivity empty = open("喜欢我的", TaFragment.TYPE_LIKE_ME);
        final View emptyView = empty.findViewById(R.id.fullscreen_empty);
        TestHost.waitFor(() -> emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(android.R.id.list).getVisibility());
    }

    /**
     * Lets TaListActivity.launch build the Intent from a plain host Activity, then creates the
     * screen from that captured Intent, so the title and type arrive through the screen's own
     * extras.
     */
    private TaListActivity open(String title, int type) {
        ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
        mScreens.add(from);
        TaListActivity.launch(from.get(), title, type);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        ActivityController<TaListActivity> screen = Robolectric.buildActivity(TaListActivity.class, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /**
     * Counts only data rows: with one header and one footer, a getCount of 22 gives 20.
     */
    private static int rows(EnhanceListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Posts a form to /s/api outside the app's client, like a user on another device, and returns
     * the reply decoded as UTF-8. setDoOutput turns the request into a POST, and an error status
     * makes getInputStream throw, which fails the test.
     */
    private static String post(String host, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/s/api").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(data);
        }
        return data.toString("UTF-8");
    }
}
