/*
 * Sends requests through the CacheManager singleton to a local server and checks what reaches the
 * listener: a parsed reply, a server error with its err string, a cached reply served once the
 * server is gone, a failure when nothing listens, and a callback to a listener still registered
 * after another one for the same request leaves. The test class is itself the OnCacheListener and
 * keeps the last result or exception in fields. setUp only writes the server address into the
 * saved host preference, and requests are expected to be sent there.
 */
package com.lannovo.alarm.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.util.PreferenceManager;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest implements OnCacheListener {
    private Server mServer;
    /**
     * Set by onCacheSuccess; register polls it, so a test that reuses it must clear it first.
     */
    private Object mResult;
    private CacheException mError;

    @Before
    public void setUp() {
        mServer = Server.start(0);
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication())
                .putSharedString("key_server_host", "http://127.0.0.1:" + mServer.port());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo info, Object result) {
        mResult = result;
    }

    @Override
    public void onCacheFailed(int id, RequestInfo info, CacheException exception) {
        mError = exception;
    }

    /**
     * Registers under id 1 with this test as listener, then polls up to 200 times at 20 ms, about
     * 4 s, idling the main looper so the callbacks can run. Polling ends on the first result or
     * error.
     */
    private void register(RequestInfo info) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CacheManager.getInstance(app).register(1, info, this);
        for (int i = 0; i < 200 && mResult == null && mError == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void replyArrivesParsed() throws Exception {
        AccountInfo account = new AccountInfo();
        account.mUid = "qq-1";
        account.mNickName = "小明";
        account.mLoginType = 3;
        RequestInfo info = ApiRequest.getRegistryRequest(account);
        register(info);

        assertNull(mError);
        // The raw reply is a String that ApiResponse parses into the registry result.
        Item<RegisterResponse> reply = ApiResponse.getRegisterResponse((String) mResult);
        assertEquals("小明", reply.result.mNickName);
        assertTrue(reply.result.mNewUser);
        // sent to the saved host, not to Constants.Url.BASE_HOST
        assertEquals(Constants.Url.REGISTRY.replace(Constants.Url.BASE_HOST, "http://127.0.0.1:" + mServer.port()),
                info.mUri);
    }

    @Test
    public void serverErrorKeepsItsErr() throws Exception {
        // Sent with no session, so the server refuses it and CacheException.getErr must keep the
        // server's err value.
        register(ApiRequest.getUserCountRequest());

        assertNull(mResult);
        assertNotNull(mError);
        assertEquals("err.auth.invalid", mError.getErr());
    }

    @Test
    public void cachedReplyServedWithoutServer() throws Exception {
        register(ApiRequest.getHomeBannerRequest("7"));
        Object first = mResult;
        assertNotNull(first);

        // With the server stopped, an equal result can only have come from the cache.
        mServer.stop();
        // Cleared so the polling waits for the second callback rather than ending on the first
        // result.
        mResult = null;
        register(ApiRequest.getHomeBannerRequest("7"));
        assertEquals(first, mResult);
    }

    @Test
    public void unreachableServerFails() throws Exception {
        mServer.stop();
        register(ApiRequest.getRingSampleRequest());

        // A refused connection is reported with error code -2.
        assertEquals(-2, mError.getErrorCode());
    }

    @Test
    public void otherListenerToldAfterOneLeaves() throws Exception {
        CacheManager manager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch gate = new CountDownLatch(1);
        // the download threads wait, so the request is still pending when the first listener leaves
        for (int i = 0; i < 4; i++) {
            // Each task blocks on the latch until countDown, holding its thread.
            ThreadManager.exec(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            });
        }
        // A separate instance, so its callbacks write its own fields and never this test's.
        OnCacheListener gone = new CacheManagerTest();
        manager.register(1, ApiRequest.getRingSampleRequest(), gone);
        manager.register(1, ApiRequest.getRingSampleRequest(), this);
        // The sleeps give both registrations and the unregister time to take effect while the
        // request is still held up.
        Thread.sleep(500);
        manager.unregister(gone);
        Thread.sleep(500);
        gate.countDown();
        for (int i = 0; i < 200 && mResult == null && mError == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Either outcome passes; the test checks only that the listener still registered was told.
        assertTrue(mResult != null || mError != null);
    }
}
