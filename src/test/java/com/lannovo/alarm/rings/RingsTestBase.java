/*
 * Builds the shared world for the ring tests and gives them short helpers. Before each test it
 * starts TestHost, marks the ring guide as done, and clears the saved sex filter. It then signs in
 * each user and publishes a ring, so each ring belongs to whoever signed in just before it. The
 * helpers open activities fully, reach a screen's list fragment, wait for its row count, find
 * views in list rows or by text, click rows, and read the next started activity.
 */
package com.lannovo.alarm.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.ui.fragment.BaseListFragment;
import com.lannovo.alarm.util.GuideHelper;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.PreferenceManager;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** She (F) publishes a wake-up ring, he (M) a water ring, each through the app's own requests; he stays signed in. */
public abstract class RingsTestBase {
    /**
     * Her user id, as returned by signIn.
     */
    protected String mHer;
    /**
     * Ids of the two rings made in makeRings.
     */
    protected String mHerRing;
    protected String mHisRing;

    @Before
    public void makeRings() throws Exception {
        TestHost.start();
        // Keeps RingTopActivity from starting GuideRingActivity in tests that don't ask for it.
        GuideHelper.setGuide("guide_ring", true);
        // the app's preference store outlives a test
        PreferenceManager.getInstance(TestHost.context()).removeShare("sex_filter");
        mHer = signIn("she", "F");
        mHerRing = publish("她的铃声", "起床", false);
        signIn("he", "M");
        mHisRing = publish("他的铃声", "喝水", false);
    }

    protected static String signIn(String name, String sex) throws Exception {
        // The sex is set before login so that it is on the account when TestHost.login runs; the
        // uid that login returns is passed back.
        Account.getInstance(TestHost.context()).setSex(sex);
        return TestHost.login(name);
    }

    /** Uploads a small audio or video file and publishes it as the signed-in user where he is, as RingPublishActivity does. */
    public static String publish(String title, String tag, boolean video) throws Exception {
        // The same fields the app sends with an upload: the system name, plus the user info that
        // UrlTranslatorImpl appends.
        Map<String, String> params = new HashMap<String, String>();
        params.put("sys", "android");
        UrlTranslatorImpl.appendUserInfo(TestHost.context(), params);
        // The upload's answer names the stored resource, and that name is the sign the publish
        // request takes. The same few bytes are sent for audio and video; only the file name and
        // the content type differ.
        String sign = ApiResponse.getMediaUploadResponse(MediaUpload.doUploadFile(Constants.Url.MEDIA_UPLOAD,
                params, "media", video ? "r.mp4" : "r.amr", video ? "video/mp4" : "audio/amr", "#!AMR\n".getBytes()))
                .result.mResourceName;
        Account account = Account.getInstance(TestHost.context());
        // Published at the account's current longitude and latitude; the returned detail gives the
        // new ring's id.
        return ApiResponse.getRingDetail(TestHost.request(ApiRequest.getPublishRequest(sign, "", title, video, tag,
                account.getLongitude(), account.getLatitude()))).result.mRingId;
    }

    protected static Item<Ring> detail(String ringId) throws Exception {
        return ApiResponse.getRingDetail(TestHost.request(ApiRequest.getRingDetailRequest(ringId)));
    }

    /**
     * setup runs the whole create, start, resume and visible sequence before returning.
     */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(TestHost.context(), type));
    }

    protected static BaseListFragment pane(Activity activity) {
        return (BaseListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.root_container);
    }

    /** Waits until the pane holds count items and returns them. */
    protected static List<?> rows(final BaseListFragment pane, final int count) {
        // The count must match exactly, so a pane holding more rows than expected keeps the wait
        // going.
        TestHost.waitFor(() -> pane.getListBusiness().getPageDataList().size() == count);
        return pane.getListBusiness().getPageDataList();
    }

    /** The view with this id in the list's headers or rows (rows are built afresh by the adapter). */
    protected static View inList(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        // Headers come first in adapter order, so the first match wins. Each call builds new views
        // with no convertView, so keep the returned view when it must be clicked more than once.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + id);
    }

    protected static void clickRow(BaseListFragment pane, int row) {
        ListView list = pane.getListView();
        // Header rows are counted in, so row 0 is the first data item.
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
    }

    protected static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first TextView under root showing this text, or null. */
    protected static TextView findText(View root, String text) {
        // Searches depth-first, checking each view before its children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
