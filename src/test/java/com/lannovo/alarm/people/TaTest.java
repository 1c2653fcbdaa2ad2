/*
 * Tests TaActivity and TaListActivity, whose extra_data picks the group to list: 2 is the list of
 * users who like alice, 1 and 3 each hold a user once alice likes back, and 4 is checked for its
 * empty view. likedByEleven makes eleven users like alice, so the tab's slots overflow into a more
 * link and a feed exists. Each test starts a screen, waits for its replies, then checks the views
 * and the intents that clicks start.
 */
package com.lannovo.alarm.people;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.ui.activity.FeedListActivity;
import com.lannovo.alarm.ui.activity.TaActivity;
import com.lannovo.alarm.ui.activity.TaListActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;

import org.junit.Test;

/** The Ta tab and the relation lists behind it. */
public class TaTest extends PeopleTestBase {

    /** Eleven users like "me"; the first of them also posts a photo, which makes a feed. */
    private String[] likedByEleven() throws Exception {
        // alice signs in first only so her id can be taken; each loop step then signs in a new
        // user who likes her.
        String me = login("alice");
        String[] others = new String[11];
        // Users are made in order user0 to user10, so user10 is the newest liker and others[0] the
        // oldest.
        for (int i = 0; i < others.length; i++) {
            others[i] = login("user" + i);
            send(ApiRequest.getUserLikeAddRequest(others[i], me));
        }
        // The photo is added as user10, the last user the loop signed in.
        addPhoto();
        login("alice");
        return others;
    }

    @Test
    public void taTabShowsGroupsMoreProfilesAndFeeds() throws Exception {
        String[] others = likedByEleven();
        // Started as alice, whose likers the tab loads.
        final TaActivity activity = start(TaActivity.class, new Intent());
        final View likeMe = activity.findViewById(R.id.ta_like_me);
        waitFor(() -> likeMe.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        // Nobody likes alice mutually yet, so that group stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ta_like_both).findViewById(R.id.root).getVisibility());
        // Newest first: the last user to like is in slot 1, slot 10 is "more".
        assertEquals("user10", ((TextView) likeMe.findViewById(R.id.ta1_text)).getText().toString());
        // Eleven likers are more than the slots hold, so slot 10 is the more link instead of a
        // user.
        assertEquals("更多", ((TextView) likeMe.findViewById(R.id.ta10_text)).getText().toString());

        likeMe.findViewById(R.id.ta1_image).performClick();
        assertEquals(others[10], started(activity, TaUserInfoActivity.class).getStringExtra("extra_id"));
        likeMe.findViewById(R.id.ta10_image).performClick();
        // The more link opens the list screen for group 2, the same value
        // relationListsShowEachGroup uses for the likers list.
        assertEquals(2, started(activity, TaListActivity.class).getIntExtra("extra_data", 0));

        // A feed of a user who likes me makes the tip; it opens all feeds, a title its own type.
        waitFor(() -> activity.findViewById(R.id.ta_feed_tip).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.ta_feed_tip).performClick();
        // The tip opens the feed list with type 0; the group's title opens type 2.
        assertEquals(0, started(activity, FeedListActivity.class).getIntExtra("extra_id", -1));
        likeMe.findViewById(R.id.title_root).performClick();
        assertEquals(2, started(activity, FeedListActivity.class).getIntExtra("extra_id", -1));
    }

    @Test
    public void taTabSignedOutShowsItsListNotTheRetry() throws Exception {
        // Nothing in this test signs in; the footer is expected to show its end text rather than a
        // retry.
        TaActivity activity = start(TaActivity.class, new Intent());
        TextView footer = (TextView) activity.findViewById(R.id.load_txt);
        waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals("没有更多了", footer.getText().toString());
    }

    @Test
    public void relationListsShowEachGroup() throws Exception {
        String[] others = likedByEleven();
        // Signs in as alice again only to get her id; likedByEleven already left her signed in.
        String me = login("alice");
        Intent intent = new Intent().putExtra("extra_data", 2).putExtra("extra_title", "喜欢我的");
        TaListActivity likeMe = start(TaListActivity.class, intent);
        // Waits for all eleven likers. Newest first, so position 10 after the headers is the
        // oldest liker, others[0].
        ListView list = waitForRows(likeMe, 11);
        list.performItemClick(null, list.getHeaderViewsCount() + 10, 0);
        assertEquals(others[0], started(likeMe, TaUserInfoActivity.class).getStringExtra("extra_id"));

        // I like one of them back: both lists hold that user; nobody is near.
        send(ApiRequest.getUserLikeAddRequest(me, others[3]));
        // type takes only the values 1 and 3; each list must hold exactly one row, the user alice
        // liked back.
        for (int type = 1; type <= 3; type += 2) {
            TaListActivity activity = start(TaListActivity.class, new Intent().putExtra("extra_data", type));
            ListView rows = waitForRows(activity, 1);
            assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        }
        // Group 4 must show the full-screen empty view rather than rows.
        TaListActivity nearby = start(TaListActivity.class, new Intent().putExtra("extra_data", 4));
        waitFor(() -> nearby.findViewById(R.id.fullscreen_empty).getVisibility() == View.VISIBLE);
    }
}
