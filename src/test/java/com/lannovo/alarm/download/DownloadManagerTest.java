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

import org.robolectric.RuntimeEnvironment;

import com.lannovo.alarm.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final byte[] BODY = "ring-bytes".getBytes();

    private HttpServer mServer;
    private String mHost;
    private final List<Intent> mFinished = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/s/audio/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/r1.amr");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            if (found) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        mServer.start();
        mHost = "http://127.0.0.1:" + mServer.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mFinished.add(intent);
            }
        }, new IntentFilter("cxwx.action.DOWNLOAD_FINISH"));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Intent awaitFinish() throws InterruptedException {
        for (int i = 0; i < 100 && mFinished.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, mFinished.size());
        return mFinished.get(0);
    }

    @Test
    public void downloadReachesRingDownReceiver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long id = DownloadManager.getInstance(context).downloadFile(3, mHost + "/s/audio/r1.amr", "t", "r1", null, null);
        assertTrue(id > 0);

        Intent finish = awaitFinish();
        assertEquals("r1", finish.getStringExtra("extra_id"));
        assertArrayEquals(BODY, FileUtil.toByteArray(new File(finish.getStringExtra("extra_data"))));
        PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), "r1");
        assertEquals(PackageState.INSTALL_WAIT, info.getState());
        assertEquals(3, info.getDownloadType());
    }

    @Test
    public void missingFileFailsThePackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager.getInstance(context).downloadFile(3, mHost + "/s/audio/none.amr", "t", "r2", null, null);

        assertNull(awaitFinish().getStringExtra("extra_id"));
        PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), "r2");
        assertEquals(PackageState.INSTALL_DOWNLOAD_FAILED, info.getState());
        assertNull(PackageInfos.getPackageInfo(context.getContentResolver(), null));
    }
}
