/*
 * Exercises the Me tab and the lists behind its buttons against the server that ApiRequest calls
 * reach. Each test builds server state with direct API requests under whichever user login last
 * switched to, then starts activities and waits for their views to show that state. The order of
 * login calls therefore decides who owns each ring, favourite, like, blacklist entry and visit.
 * The private helpers publish a ring, count a list's data rows without its header and footer
 * views, and drive the long-press dialog that list rows open.
 */
package com.lannovo.alarm.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.ui.activity.BlacklistListActivity;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.ui.activity.MeActivity;
import com.lannovo.alarm.ui.activity.RingFavListActivity;
import com.lannovo.alarm.ui.activity.RingLikeListActivity;
import com.lannovo.alarm.ui.activity.RingRecordListActivity;
import com.lannovo.alarm.ui.activity.SettingActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.activity.UserInfoActivity;
import com.lannovo.alarm.ui.activity.UserVisitListActivity;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Me tab and the lists behind its buttons. */
public class MeTest extends PeopleTestBase {

    /**
     * Publishes a ring as the signed-in user, with a freshly uploaded image and the given title.
     * The other arguments are the same on every call. It returns the subjectId read from the
     * reply's res object, so callers can favour or like that ring later.
     */
    private String publishRing(String title) throws Exception {
        String reply = send(ApiRequest.getPublishRequest(uploadImage(), "", title, false, "起床", 0, 0));
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("res").get("subjectId").getAsString();
    }

    /**
     * The adapter count includes header and footer views, so both are subtracted. For example, 1
     * header, 3 items and 1 footer give 5 - 1 - 1 = 3 rows.
     */
    private int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Long-presses a row and picks the dialog's only item. */
    private void longPressAndPick(ListView list, int row) {
        // Adapter positions count header views first, so data row 0 sits at position
        // getHeaderViewsCount().
        int position = list.getHeaderViewsCount() + row;
        // The listener is called directly with a null view, so the long-press handler must not
        // need the row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        // The long press is expected to have opened a dialog, and it must be the newest one; its
        // first item is then picked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
    }

    @Test
    public void meTabShowsProfileCountsPhotosAndButtons() throws Exception {
        String me = login("alice");
        String ta = login("bob");
        // bob publishes this ring, so when alice favours and likes it below, it is not one of her
        // own rings.
        String ring = publishRing("早安");
        // Fetching alice's user info while signed in as bob records bob's visit, which later shows
        // as her visit count of 1.
        send(ApiRequest.getUserInfoRequest(me));
        login("alice");
        publishRing("起床啦");
        send(ApiRequest.getRingAddFavRequest(ring));
        send(ApiRequest.getRingAddLike(ring));
        send(ApiRequest.getBlacklistAddRequest(ta));
        addPhoto();
        // Two photos give the gallery count its value of 2, checked further down.
        addPhoto();

        // Signed out, the tab offers a login; signing in shows the profile.
        Account.getInstance(mApp).logout();
        MeActivity out = start(MeActivity.class, new Intent());
        assertEquals(View.VISIBLE, out.findViewById(R.id.login_btn).getVisibility());
        // Makes a started activity fail the test if it cannot be resolved, so each button below
        // must lead to a declared screen.
        shadowOf(mApp).checkActivities(true);
        out.findViewById(R.id.record_btn).performClick();
        // While signed out, the record button opens the login screen instead of the record list.
        started(out, LoginActivity.class);
        login("alice");
        // The signed-out activity switches to the profile on login without being restarted.
        waitFor(() -> out.findViewById(R.id.user_info_root).getVisibility() == View.VISIBLE);
        final MeActivity activity = start(MeActivity.class, new Intent());
        final TextView visits = (TextView) activity.findViewById(R.id.visit_count_txt);
        // Counts load asynchronously. Only the visit count is waited on; the other four counts are
        // read right after without waiting.
        waitFor(() -> "1".equals(visits.getText().toString()));
        for (int id : new int[] {R.id.record_count_txt, R.id.fav_count_txt, R.id.like_count_txt, R.id.blacklist_count_txt}) {
            assertEquals("1", ((TextView) activity.findViewById(id)).getText().toString());
        }
        assertEquals("alice", ((TextView) activity.findViewById(R.id.nick_txt)).getText().toString());
        waitFor(() -> "相册(2)".equals(((TextView) activity.findViewById(R.id.gallery_count_txt)).getText().toString()));

        int[] buttons = {R.id.user_info_btn, R.id.record_btn, R.id.fav_btn, R.id.like_btn, R.id.visit_btn, R.id.blacklist_btn, R.id.setting_btn};
        Class<?>[] screens = {UserInfoActivity.class, RingRecordListActivity.class, RingFavListActivity.class, RingLikeListActivity.class,
            UserVisitListActivity.class, BlacklistListActivity.class, SettingActivity.class};
        // buttons and screens are paired by index, so both arrays must keep the same length and
        // order.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            started(activity, screens[i]);
        }

        Account.getInstance(mApp).logout();
        // Logging out while the tab is open brings back the login button and clears the counts, so
        // the visit text becomes empty.
        waitFor(() -> activity.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        assertEquals("", visits.getText().toString());
    }

    @Test
    public void photoStripShowsAgainAfterAFailedLoad() throws Exception {
        login("alice");
        addPhoto();
        // No server answers at first: the photo list fails.
        PreferenceManager preferences = PreferenceManager.getInstance(mApp);
        // The current host is kept so it can be put back. Port 1 on the loopback address refuses
        // connections, which makes the photo request fail.
        String host = preferences.getSharedString("key_server_host", null);
        preferences.putSharedString("key_server_host", "http://127.0.0.1:1");
        final MeActivity activity = start(MeActivity.class, new Intent());
        final View pager = activity.findViewById(R.id.photo_pager);
        // A failed photo load hides the strip entirely.
        waitFor(() -> pager.getVisibility() == View.GONE);
        // The host must be restored before signing in again, or the reload would fail too.
        preferences.putSharedString("key_server_host", host);

        // Signing in again loads the photos.
        login("alice");
        // The next sign-in reloads the photos, and the strip becomes visible again.
        waitFor(() -> "相册(1)".equals(((TextView) activity.findViewById(R.id.gallery_count_txt)).getText().toString()));
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void ringListsShowRecordedFavouredAndLikedRings() throws Exception {
        login("bob");
        // bob's ring is favoured and liked by alice, while her record list holds only her own
        // ring.
        String ring = publishRing("早安");
        login("alice");
        publishRing("起床啦");
        send(ApiRequest.getRingAddFavRequest(ring));
        send(ApiRequest.getRingAddLike(ring));
        Class<?>[] screens = {RingRecordListActivity.class, RingFavListActivity.class, RingLikeListActivity.class};
        // Titles line up with screens: the record list shows alice's ring, and the favourite and
        // like lists show bob's.
        String[] titles = {"起床啦", "早安", "早安"};
        for (int i = 0; i < screens.length; i++) {
            // A raw cast is needed because the array holds Class<?>. waitForRows returns the list
            // once at least one row is present.
            ListView list = waitForRows(start((Class<? extends android.app.Activity>) screens[i], new Intent()), 1);
            assertEquals(1, rows(list));
            // The first data item follows the header views, and the adapter's items are Ring
            // objects.
            assertEquals(titles[i], ((com.lannovo.alarm.model.Ring) list.getAdapter().getItem(list.getHeaderViewsCount())).mTitle);
        }
    }

    @Test
    public void visitorsOpenProfilesAndGoToTheBlacklist() throws Exception {
        String me = login("alice");
        String ta = login("bob");
        send(ApiRequest.getUserInfoRequest(me));
        login("alice");
        UserVisitListActivity activity = start(UserVisitListActivity.class, new Intent());
        ListView list = waitForRows(activity, 1);
        // Clicking a visitor row opens that visitor's profile, with their id passed as extra_id.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(ta, started(activity, TaUserInfoActivity.class).getStringExtra("extra_id"));

        // The long-press item blacklists the visitor. The row disappears, and the relation from
        // alice to bob then reads black_to.
        longPressAndPick(list, 0);
        waitFor(() -> rows(list) == 0);
        assertEquals("black_to", com.lannovo.alarm.api.ApiResponse.getUserLikeRelationResponse(
                send(ApiRequest.getUserLikeRelationRequest(me, ta))).result);

        // Reopened, the list leaves the blacklisted visitor out and shows a later one.
        login("carol");
        // carol visits after bob has been blacklisted.
        send(ApiRequest.getUserInfoRequest(me));
        login("alice");
        ListView again = waitForRows(start(UserVisitListActivity.class, new Intent()), 1);
        // Exactly one row shows on reopening, so bob is left out and only carol is listed.
        assertEquals(1, rows(again));
        assertEquals("carol", ((TextView) again.getAdapter().getView(again.getHeaderViewsCount(), null, again)
                .findViewById(R.id.name_txt)).getText().toString());
    }

    @Test
    public void blacklistLongPressRemoves() throws Exception {
        String me = login("alice");
        String ta = login("bob");
        login("alice");
        // alice blacklists bob directly through the API, so the list starts with one entry.
        send(ApiRequest.getBlacklistAddRequest(ta));
        BlacklistListActivity activity = start(BlacklistListActivity.class, new Intent());
        ListView list = waitForRows(activity, 1);
        assertEquals("bob", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.name_txt)).getText().toString());
        // Here the long-press item removes the entry, and the relation from alice to bob goes back
        // to none.
        longPressAndPick(list, 0);
        waitFor(() -> rows(list) == 0);
        assertEquals("none", com.lannovo.alarm.api.ApiResponse.getUserLikeRelationResponse(
                send(ApiRequest.getUserLikeRelationRequest(me, ta))).result);
    }
}
