/*
 * Runs an in-process Server for Robolectric tests and points the app at it. start() first waits
 * until CacheManager has no pending work, then replaces any earlier server, makes the cache
 * folder, stores the host under both server-host preferences and rewrites the Constants.Url
 * fields; stop() restores the default URLs. request() registers a CacheManager listener and polls
 * waitFor() until an answer or failure arrives, and login() builds a registration on top of
 * request(). waitFor() is the shared loop: it idles the main looper, checks the condition, then
 * sleeps 25 ms, up to 400 times. servePlayer() drains recorded service starts into one
 * RadioPlayerService controller that is kept between calls.
 */
package com.lannovo.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheConfig;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.service.RadioPlayerService;
import com.lannovo.alarm.util.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part of the tests: the replacement server in-process, the app pointed at it by its
 * key_server_host preference, sign-in by the app's own registration request, and waiting for the
 * app's worker threads.
 */
public final class TestHost {

    /**
     * The one server shared by all tests; null before the first start() and after stop(), and
     * replaced by each start().
     */
    private static Server sServer;
    /**
     * Player service controller that servePlayer() creates on the first non-stop start and
     * destroys on a "stop" action; stop() only sets it to null.
     */
    private static ServiceController<RadioPlayerService> sPlayer;

    private TestHost() {}


    /** Starts a fresh, empty server and points the app at it; returns its host URL. */
    public static synchronized String start() {
        // Drained first so that no request from the previous test is still running against the old
        // server when it is stopped.
        awaitRequests();
        if (sServer != null) {
            sServer.stop();
        }
        // Port 0 is what is passed in; the URL below is built from sServer.port(), not from this
        // argument.
        sServer = Server.start(0);
        // The cache folder was fixed when the first test loaded CacheConfig, and that test's
        // storage is gone; made here at once, as parallel first requests race to make it.
        File cache = new File(Environment.getExternalStorageDirectory(), "lannovo/alarm/cache");
        cache.mkdirs();
        CacheConfig.setExternalDownloadDir(cache);
        String host = "http://127.0.0.1:" + sServer.port();
        PreferenceManager preferences = PreferenceManager.getInstance(context());
        preferences.putSharedString("key_server_host", host);
        preferences.putSharedString("key_server_cdn_host", host);
        // Does what WelcomeActivity.initHost would derive from the saved preferences, so URLs
        // built from Constants.Url reach this server at once.
        setHosts(host);
        return host;
    }

    /** The running server, for what its operator does (banners). */
    public static Server server() {
        return sServer;
    }

    /** Hands the recorded starts of the player service to a service Robolectric runs, as a device would. */
    public static void servePlayer() {
        Intent intent;
        // Each getNextStartedService call takes the intent off the shadow's queue, so the loop
        // ends when every recorded start has been handled; intents for other services are consumed
        // and dropped.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!RadioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if ("stop".equals(intent.getAction())) {
                // Destroying and clearing the controller makes the next start build a fresh
                // service.
                sPlayer.destroy();
                sPlayer = null;
            } else {
                if (sPlayer == null) {
                    // Built once and reused, so later starts reach the same service instance, as
                    // onStartCommand does on a running service.
                    sPlayer = Robolectric.buildService(RadioPlayerService.class, intent).create();
                }
                // Every command is delivered with flags 0 and startId 1.
                sPlayer.withIntent(intent).startCommand(0, 1);
            }
            // Runs the main-looper work the command posted before the next intent is taken; any
            // starts that work records are then picked up by the loop.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Stops the server and puts the app's URLs back to their defaults, for the tests that follow. */
    public static synchronized void stop() {
        awaitRequests();
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
        // Restores the default host so later tests that never call start() do not aim at a closed
        // port; the preferences written by start() are left as they are.
        setHosts(Constants.Url.BASE_HOST);
        sPlayer = null;
    }

    /**
     * Waits for the requests still on their way: an equal request of a later test would join them
     * and get their answer.
     */
    private static void awaitRequests() {
        // Polls through waitFor, so a queue that never empties ends in an AssertionError after the
        // timeout.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CacheManager manager = CacheManager.getInstance(context());
                // Private fields are read by reflection; if one is renamed, the
                // NoSuchFieldException is wrapped in an AssertionError by waitFor.
                for (String name : new String[] {"mTaskQueue", "mTasks", "mCacheNotes"}) {
                    Field field = CacheManager.class.getDeclaredField(name);
                    field.setAccessible(true);
                    Object pending = field.get(manager);
                    // Each field holds either a Map or some other Collection; if any of them is
                    // non-empty, work is still pending and the check is retried.
                    if (pending instanceof Map ? !((Map<?, ?>) pending).isEmpty()
                            : !((java.util.Collection<?>) pending).isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Their answers are posted to the main looper: handled now, not in a later test.
        ShadowLooper.idleMainLooper();
    }

    /** What WelcomeActivity.initHost does with the saved hosts. */
    private static void setHosts(String host) {
        Constants.Url.BASE = host + "/s/api?";
        Constants.Url.AUDIO = host + "/s/audio/";
        Constants.Url.IMAGE = host + "/s/img/";
        Constants.Url.VIDEO = host + "/s/video/";
        Constants.Url.EMOJI_HONEY_DOWNLOAD_URL = host + "/download/emoji/honey.zip";
        Constants.Url.EMOJI_ALARM_DOWNLOAD_URL = host + "/download/emoji/alarm.zip";
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 400 rounds of 25 ms sleep make up the ten seconds; time spent idling and in call()
            // comes on top. The condition is checked after idling, so work posted before the call
            // is seen in the first round.
            for (int i = 0; i < 400; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            // Any exception from the condition, including reflective failures, or an interrupted
            // sleep ends the wait at once as a test failure.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** Lets worker threads and the main looper run for the given time. */
    public static void idle(long millis) {
        // The deadline is fixed once; because waitFor gives up after its 400 rounds, asking for
        // more than about ten seconds ends in a "timed out" failure.
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Sends a request through CacheManager as the app does and returns the reply; a failure is
     * thrown as the CacheException the app's listener would get.
     */
    public static String request(RequestInfo info) throws CacheException {
        // A one-slot array, so the anonymous listener can write into it; it holds either the reply
        // object or the CacheException, which are told apart below.
        final Object[] result = new Object[1];
        // Every call registers with id 0; the listener ignores the id and records whatever
        // arrives.
        CacheManager.getInstance(context()).register(0, info, new OnCacheListener() {
            @Override
            public void onCacheSuccess(int id, RequestInfo request, Object response) {
                result[0] = response;
            }

            @Override
            public void onCacheFailed(int id, RequestInfo request, CacheException e) {
                result[0] = e;
            }
        });
        // waitFor idles the main looper between checks, which lets a listener callback posted
        // there run.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (result[0] instanceof CacheException) {
            throw (CacheException) result[0];
        }
        // A success delivering null leaves the slot empty, so the wait runs to its timeout rather
        // than returning null.
        return (String) result[0];
    }

    /**
     * Signs in as the QQ user with the given id the way BaseLoginFragment does: REGISTRY, then
     * Account.login. Signing in as another id switches the account. Returns the user id.
     */
    public static String login(String thirdId) throws CacheException {
        AccountInfo info = new AccountInfo();
        info.mLoginType = Account.LOGIN_TYPE_QZONE;
        info.mUid = thirdId;
        // The token is derived from the id, so repeated logins with the same id send the same
        // credentials.
        info.mToken = "token-" + thirdId;
        info.mExpired = 7776000;
        info.mNickName = thirdId;
        Item<RegisterResponse> item = ApiResponse.getRegisterResponse(
                request(ApiRequest.getRegistryRequest(info)));
        // The user is looked up in the response's user map by the new user id; if ext or the map
        // is missing, Account.login gets null for it.
        User user = item.ext != null && item.ext.mUserMap != null
                ? item.ext.mUserMap.get(item.result.mUserId) : null;
        // Account.login follows the registration so the app's own account state holds this user,
        // as after a real sign-in.
        Account.getInstance(context()).login(info, item.result, user);
        return item.result.mUserId;
    }
}
