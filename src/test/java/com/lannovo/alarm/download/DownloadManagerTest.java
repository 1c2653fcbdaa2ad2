/*
 * Starts a local Server on a free port, registers and signs in a user, and uploads AUDIO over HTTP
 * so the server can serve it back. Each test then calls DownloadManager.downloadFile with the
 * served URL. A receiver registered in setUp collects every finish broadcast into mFinished, and
 * awaitFinish polls that list while pumping the Robolectric main looper. Each test checks the
 * broadcast extras and the package state that PackageInfos reads back through the content
 * resolver.
 */
package com.lannovo.alarm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.util.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The exact bytes the download must reproduce: sent as text inside the multipart body, then
     * compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = "ring-bytes".getBytes();

    /**
     * Per-test server and its base URL; mFinished is a fresh list for each test instance, so each
     * test starts with no broadcasts.
     */
    private Server mServer;
    private String mHost;
    private final List<Intent> mFinished = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which port() reports to build mHost.
        mServer = Server.start(0);
        mHost = "http://127.0.0.1:" + mServer.port();
        // Registered on the application context, whose local broadcasts the download code sends on
        // finish.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mFinished.add(intent);
            }
        }, new IntentFilter("cxwx.action.DOWNLOAD_FINISH"));
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, so every test runs against its own.
        mServer.stop();
    }

    /**
     * Writes body as the request, reads the whole reply as UTF-8 and returns the "res" member of
     * its JSON object.
     */
    private JsonObject post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mHost + path).openConnection();
        // With output enabled and a body written, HttpURLConnection sends the request as a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        String reply = FileUtil.toString(conn.getInputStream(), Charset.forName("UTF-8"));
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("res");
    }

    /** Signs in and uploads AUDIO; returns the media sign. */
    private String uploadAudio() throws Exception {
        JsonObject user = post("/s/api", "application/x-www-form-urlencoded",
                "cmd=User.registry&thirdType=QQ&thirdId=d1&nickName=n".getBytes());
        // The multipart body uses "b" as its boundary, matching the Content-Type below. The
        // ownerUserId and SPSSID fields carry the registered user's credentials, media carries
        // AUDIO as file r.amr, and "--b--" closes the body.
        String form = "--b\r\nContent-Disposition: form-data; name=\"ownerUserId\"\r\n\r\n" + user.get("userId").getAsString()
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"SPSSID\"\r\n\r\n" + user.get("SPSSID").getAsString()
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"media\"; filename=\"r.amr\"\r\n\r\n"
                + new String(AUDIO) + "\r\n--b--\r\n";
        return post("/s/upload/media", "multipart/form-data; boundary=b", form.getBytes()).get("mediaSign").getAsString();
    }

    private Intent awaitFinish() throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about 5 seconds, and stops as soon as a broadcast
        // arrives; idling the main looper delivers any broadcast queued there.
        for (int i = 0; i < 250 && mFinished.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one finish broadcast is expected, so a timeout and a duplicate both fail here.
        assertEquals(1, mFinished.size());
        return mFinished.get(0);
    }

    @Test
    public void downloadReachesRingDownReceiver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = mHost + "/s/audio/" + uploadAudio() + ".amr";
        // The type 3 and id "r1" passed here come back later as the package's download type and as
        // the broadcast's extra_id.
        long id = DownloadManager.getInstance(context).downloadFile(3, url, "t", "r1", null, null);
        assertTrue(id > 0);

        Intent finish = awaitFinish();
        assertEquals("r1", finish.getStringExtra("extra_id"));
        // extra_data holds the local path of the downloaded file.
        assertArrayEquals(AUDIO, FileUtil.toByteArray(new File(finish.getStringExtra("extra_data"))));
        PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), "r1");
        assertEquals(PackageState.INSTALL_WAIT, info.getState());
        assertEquals(3, info.getDownloadType());
    }

    @Test
    public void missingFileFailsThePackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // "none" was never uploaded, so the server has nothing to serve at this URL.
        DownloadManager.getInstance(context).downloadFile(3, mHost + "/s/audio/none.amr", "t", "r2", null, null);

        Intent finish = awaitFinish();
        assertEquals("r2", finish.getStringExtra("extra_id"));
        // A failed download sends the id but no file path.
        assertNull(finish.getStringExtra("extra_data"));
        PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), "r2");
        assertEquals(PackageState.INSTALL_DOWNLOAD_FAILED, info.getState());
        // A null id looks up nothing and returns null.
        assertNull(PackageInfos.getPackageInfo(context.getContentResolver(), null));
    }
}
