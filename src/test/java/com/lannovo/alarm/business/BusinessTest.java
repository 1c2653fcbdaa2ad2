/*
 * Exercises list paging, local alarm lists and ring download against a Server started for each
 * test. setUp starts the server and points the saved host preference and the static Constants.Url
 * BASE and AUDIO at it. It then registers a user whose userId and SPSSID go into mSession;
 * tearDown puts the static URLs back and stops the server. api and publishRing seed data through
 * direct HTTP posts that carry the session, while the business classes under test reach the same
 * server through the redirected constants. await pumps the Robolectric main looper so their
 * callbacks are delivered.
 */
package com.lannovo.alarm.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * List paging and ring download against the replacement server, seeded over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    /**
     * Uploaded as the ring's media and later compared byte for byte with the file the download
     * listener receives.
     */
    private static final byte[] AUDIO = "amr-audio".getBytes();

    private Server mServer;
    private String mHost;
    /**
     * Empty while setUp's registry call runs, so registration carries only its own fields;
     * afterwards every api post and the media upload send ownerUserId and SPSSID.
     */
    private Map<String, String> mSession = new HashMap<String, String>();
    /**
     * Captured before setUp overwrites the static URL, so tearDown can restore it and later tests
     * in the same process don't keep pointing at a stopped server.
     */
    private final String mBase = Constants.Url.BASE;
    private final String mAudio = Constants.Url.AUDIO;

    @Before
    public void setUp() throws Exception {
        mServer = Server.start(0);
        // Built from the port the server reports rather than the value passed in, so every URL
        // below follows whatever port it bound.
        mHost = "http://127.0.0.1:" + mServer.port();
        // as WelcomeActivity sets them from the saved host
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).putSharedString("key_server_host", mHost);
        Constants.Url.BASE = mHost + "/s/api?";
        Constants.Url.AUDIO = mHost + "/s/audio/";
        // Runs with mSession still empty; the reply's res object supplies the two session fields
        // read next.
        JsonObject user = api("cmd", "User.registry", "thirdType", "QQ", "thirdId", "t1", "nickName", "n");
        mSession.put("ownerUserId", user.get("userId").getAsString());
        mSession.put("SPSSID", user.get("SPSSID").getAsString());
    }

    @After
    public void tearDown() {
        Constants.Url.BASE = mBase;
        Constants.Url.AUDIO = mAudio;
        mServer.stop();
    }

    /**
     * kv alternates keys and values, so it needs an even length; an odd one throws at kv[i + 1].
     * Session entries go first, and only the kv values are URL-encoded. setDoOutput makes the
     * request a POST, and the result is the res member of the JSON reply.
     */
    private JsonObject api(String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : mSession.entrySet()) {
            form.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        for (int i = 0; i < kv.length; i += 2) {
            form.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(mHost + "/s/api?").openConnection();
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        String reply = FileUtil.toString(conn.getInputStream(), java.nio.charset.Charset.forName("UTF-8"));
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("res");
    }

    /** Publishes a ring from uploaded audio; returns its subjectId and media sign. */
    private String[] publishRing() throws Exception {
        String reply = MediaUpload.doUploadFile(Constants.Url.MEDIA_UPLOAD, mSession, "media", "r.amr", "", AUDIO);
        String sign = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("res").get("mediaSign").getAsString();
        String id = api("cmd", "Subject.publish", "mediaSign", sign, "title", "t", "type", "S").get("subjectId").getAsString();
        return new String[] { id, sign };
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper each round so
     * posted callbacks run. It returns quietly on timeout, leaving the following assertions to
     * report the failure; a condition that is already true returns at once.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void listBusinessPagesByIdCompare() throws Exception {
        String ringId = publishRing()[0];
        // Comments are added in order c0 to c24, so c24 is the newest.
        for (int i = 0; i < 25; i++) {
            api("cmd", "SubjectComment.add", "subjectId", ringId, "content", "c" + i);
        }
        final ListBusiness list = new ListBusiness(ApiRequest.getRingDetailCommentListRequest(ringId),
                new TypeToken<ItemList<Comment>>() {}.getType());

        list.refreshPage();
        await(() -> list.isPageFinish());
        // The first page holds 20 of the 25 comments and starts at c24, the newest.
        assertEquals(20, list.getDataSize());
        assertEquals("c24", ((Comment) list.getFirstItem()).mContent);

        list.nextPage();
        await(() -> list.isPageFinish());
        // The second page adds the remaining 5, ending at the oldest, c0; a page that returned
        // rows does not yet mark the end.
        assertEquals(25, list.getDataSize());
        assertEquals("c0", ((Comment) list.getLastItem()).mContent);
        assertFalse(list.isReachEnd());

        list.nextPage();
        await(() -> list.isPageFinish());
        // A third page returns nothing new: the list reaches its end and keeps 25 rows without
        // repeating any.
        assertTrue(list.isReachEnd());
        assertEquals(25, list.getDataSize());
    }

    @Test
    public void alarmListsHoldEachAlarmOnceWhenAskedForMore() throws Exception {
        for (int hour = 7; hour < 9; hour++) {
            Alarm alarm = new Alarm();
            alarm.alarmTime = System.currentTimeMillis() + hour * 3600 * 1000L;
            Alarms.addAlarm(RuntimeEnvironment.getApplication(), alarm);
        }
        for (BaseListBusiness list : new BaseListBusiness[] { new AlarmListBusiness(RuntimeEnvironment.getApplication()),
                new AlarmLocalListBusiness(RuntimeEnvironment.getApplication()) }) {
            list.nextPage();
            await(() -> list.isPageFinish());
            // A second nextPage must not append the same alarms again: the count stays 2 and the
            // list is at its end.
            list.nextPage();
            await(() -> list.isPageFinish());
            assertEquals(2, list.getDataSize());
            assertTrue(list.isReachEnd());
        }
    }

    @Test
    public void ringFileReachesDownloadListener() throws Exception {
        String[] published = publishRing();
        Ring ring = new Ring();
        ring.mRingId = published[0];
        ring.mResourceName = published[1];
        ring.mResourceType = Ring.RES_TYPE_AUDIO;
        // Slots for the listener's ringId and file Uri; an array lets the callback write values
        // the await lambda reads.
        final Object[] done = new Object[2];
        DownloadRingBusiness business = new DownloadRingBusiness(ring.mRingId, "t", Constants.Url.AUDIO + ring.mResourceName + ".amr", ring);
        business.setOnDownloadListener(new DownloadRingBusiness.OnDownloadListener() {
            @Override
            public void onComplete(String ringId, Uri fileUri) {
                done[0] = ringId;
                done[1] = fileUri;
            }
        });

        business.download();
        await(() -> done[0] != null);
        // Destroyed only after onComplete fired; then the saved file is checked against the
        // uploaded bytes.
        business.destroy();
        assertEquals(published[0], done[0]);
        assertArrayEquals(AUDIO, FileUtil.toByteArray(new File(((Uri) done[1]).getPath())));
    }
}
