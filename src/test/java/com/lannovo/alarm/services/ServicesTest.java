/*
 * Exercises sign-in, sign-out, settings, push and location the way a user would, against the
 * server that TestHost starts. Sign-in goes through LoginActivity's buttons, settings through
 * SettingActivity's rows, and push messages through a broadcast whose notification is then
 * inspected. Checks read the server's stored user record by reflection, the app's shared
 * preference files (including qq_stub, xg_stub, umeng_fb_stub and baidu_location_stub), and the
 * local broadcasts collected in mBroadcasts. Preferences and singletons outlive a test, so the
 * same reset runs both before and after each one.
 */
package com.lannovo.alarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.auth.MyAuthorization;
import com.lannovo.alarm.auth.SessionManager;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.location.MyLocationManager;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.ui.activity.CommentsActivity;
import com.lannovo.alarm.ui.activity.FeedPhotoDetailActivity;
import com.lannovo.alarm.ui.activity.FeedbackActivity;
import com.lannovo.alarm.ui.activity.LockSetupActivity;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.ui.activity.NoticeActivity;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.SettingActivity;
import com.lannovo.alarm.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Sign-in, sign-out, settings, push and location against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application mApp;
    /**
     * Actions of the login, logout and new-tip local broadcasts, in the order they arrive.
     */
    private final List<String> mBroadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before TestHost.start, so the app starts from cleared preferences and singletons
        // whatever ran earlier.
        reset();
        TestHost.start();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                mBroadcasts.add(i.getAction());
            }
        };
        IntentFilter f = new IntentFilter("cxwx.action.LOGIN");
        f.addAction("cxwx.action.LOGOUT");
        f.addAction("cxwx.action.SHOW_NEW_TIP");
        LocalBroadcastManager.getInstance(mApp).registerReceiver(r, f);
    }

    /** Preferences and statics outlive a test: start and leave with a fresh install's state. */
    @After
    public void reset() throws Exception {
        // Each preference file named here is emptied, and commit writes the change before the
        // method continues.
        for (String name : new String[] {"account", "settings", "auth.sdk.social.SESSION", "xg_stub", "umeng_fb_stub",
                "baidu_location_stub"}) {
            mApp.getSharedPreferences(name, 0).edit().clear().commit();
        }
        for (Class<?> c : new Class<?>[] {Account.class, SessionManager.class, MyAuthorization.class, Settings.class}) {
            // Each of these classes keeps its instance in a static sInstance, which is set to null
            // so the next test does not reuse the old object.
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // PreferenceManager keeps its instances in a static map, which is emptied for the same
        // reason.
        Field map = PreferenceManager.class.getDeclaredField("sInstanceMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
    }

    private static void waitFor(Callable<Boolean> done) {
        TestHost.waitFor(done);
    }

    /** The server's record of a user, read from its memory. */
    @SuppressWarnings("unchecked")
    private static JsonObject serverUser(String uid) throws Exception {
        // Reaches into TestHost's private server and its user map; Map.get gives null for an
        // unknown uid.
        Field f = TestHost.class.getDeclaredField("sServer");
        f.setAccessible(true);
        Field users = Server.class.getDeclaredField("mUsers");
        users.setAccessible(true);
        return ((Map<String, JsonObject>) users.get(f.get(null))).get(uid);
    }

    /** Signs in with QQ from the login screen, as a user does. */
    private void login() {
        final Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.qq_btn).performClick();
        // Sign-in is done once the account reports it is logged in and the login screen is
        // finishing.
        waitFor(() -> Account.getInstance(mApp).isLogin() && a.isFinishing());
    }

    @Test
    public void qqSignInRegistersStoresSessionAndRegistersPush() throws Exception {
        login();
        Account account = Account.getInstance(mApp);
        String uid = account.getUid();
        JsonObject user = serverUser(uid);
        // A QQ sign-in registers the user under a nickname with the QQ user prefix, and the
        // account keeps the nickname the server stored.
        assertTrue(account.getNickName().startsWith("QQ用户"));
        assertEquals(user.get("nickName").getAsString(), account.getNickName());
        // The social session is stored under its QZONE key.
        assertNotNull(mApp.getSharedPreferences("auth.sdk.social.SESSION", 0).getString("QZONE", null));
        assertTrue(mBroadcasts.contains("cxwx.action.LOGIN"));
        String openId = mApp.getSharedPreferences("qq_stub", 0).getString("openid", null);
        // The push account in xg_stub is bound to the openid in qq_stub.
        assertEquals(openId, mApp.getSharedPreferences("xg_stub", 0).getString("account", null));
        // The push token reaches the server later, so it is polled for before being compared with
        // the token in xg_stub.
        waitFor(() -> serverUser(uid).has("_xgToken"));
        assertEquals(mApp.getSharedPreferences("xg_stub", 0).getString("token", null), serverUser(uid).get("_xgToken").getAsString());
        // Signing in also starts CcpDaemonService.
        assertEquals(CcpDaemonService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void weixinAndSinaWeiboFailWithToast() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.weixin_btn).performClick();
        // Both of these buttons fail with a toast; the toast is reset between them so the second
        // assert sees the second toast.
        assertEquals(a.getString(R.string.login_toast_login_failure), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        a.findViewById(R.id.sina_btn).performClick();
        assertEquals(a.getString(R.string.login_toast_login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(Account.getInstance(mApp).isLogin());
        assertFalse(a.isFinishing());
    }

    @Test
    public void registryFailureShowsToast() throws Exception {
        Field f = TestHost.class.getDeclaredField("sServer");
        f.setAccessible(true);
        ((Server) f.get(null)).stop();
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.qq_btn).performClick();
        waitFor(() -> a.getString(R.string.login_toast_login_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void signOutFromSettings() throws Exception {
        login();
        SettingActivity a = settings();
        View logout = a.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Runs the main looper so the logout work and its broadcast finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Account account = Account.getInstance(mApp);
        assertFalse(account.isLogin());
        assertNull(account.getUid());
        // The VoIP id is cleared to an empty string, while the uid becomes null.
        assertEquals("", account.getVoipId());
        assertNull(mApp.getSharedPreferences("auth.sdk.social.SESSION", 0).getString("QZONE", null));
        assertTrue(mBroadcasts.contains("cxwx.action.LOGOUT"));
        assertNull(mApp.getSharedPreferences("xg_stub", 0).getString("account", null));
        // Signing out stops the daemon service that sign-in started, hides the logout row, and
        // shows a toast.
        assertEquals(CcpDaemonService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(a.getString(R.string.toast_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushTogglesAreSavedOnTheServer() throws Exception {
        login();
        final String uid = Account.getInstance(mApp).getUid();
        SettingActivity a = settings();
        final ToggleButton push = (ToggleButton) a.findViewById(R.id.enable_push_message_toggle);
        final ToggleButton sound = (ToggleButton) a.findViewById(R.id.enable_push_message_sound_toggle);
        // Both toggles start on for a fresh install.
        assertTrue(push.isChecked() && sound.isChecked());
        // Clicks the row, not the toggle; the switch, the local setting and the server's
        // _set_msgPush field all turn off.
        a.findViewById(R.id.enable_push_message_root).performClick();
        waitFor(() -> !push.isChecked());
        assertFalse(Settings.getInstance(mApp).isEnableMessagePush());
        assertEquals("0", serverUser(uid).get("_set_msgPush").getAsString());
        a.findViewById(R.id.enable_push_message_sound_root).performClick();
        waitFor(() -> !sound.isChecked());
        assertFalse(Settings.getInstance(mApp).isEnableMessagePushSound());
        // The sound toggle is saved to its own server field in the same way.
        assertEquals("0", serverUser(uid).get("_set_msgPushSound").getAsString());
    }

    @Test
    public void passwordOnOffAndModify() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = c.get();
        // Makes Robolectric refuse to start activities that are not declared in the manifest, so
        // the lock setup intent must resolve.
        shadowOf(mApp).checkActivities(true);
        ToggleButton toggle = (ToggleButton) a.findViewById(R.id.enable_password_toggle);
        View modify = a.findViewById(R.id.modify_password_root);
        // The modify row is hidden while no password is set.
        assertEquals(View.GONE, modify.getVisibility());
        a.findViewById(R.id.enable_password_root).performClick();
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(LockSetupActivity.class.getName(), setup.getComponent().getClassName());
        // the lock screen sets a password, then settings resume
        Settings.getInstance(mApp).setPassword("1234");
        // Resuming is what makes settings read the new password and update both the toggle and the
        // row.
        c.pause().resume();
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, modify.getVisibility());
        modify.performClick();
        // The modify row starts an activity with extra_modify set to true.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("extra_modify", false));
        // Pressing the password row again while a password is set clears it at once.
        a.findViewById(R.id.enable_password_root).performClick();
        assertNull(Settings.getInstance(mApp).getPassword());
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, modify.getVisibility());
    }

    @Test
    public void clearCacheUpdateRateAndFeedback() throws Exception {
        SettingActivity a = settings();
        final String cleared = a.getString(R.string.toast_clear_cache_success);
        a.findViewById(R.id.clear_cache_root).performClick();
        // Clearing the cache finishes off the main thread, so the test waits for the toast.
        waitFor(() -> cleared.equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.checkupdate_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, checking for updates shows the failure toast.
        assertEquals(a.getString(R.string.setting_checkupdate_toast_failure), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.haoping_root).performClick();
        // The rating row opens the market page for the app's package.
        assertEquals("market://details?id=com.lannovo.alarm", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.feedback_root).performClick();
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), fb.getComponent().getClassName());

        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, fb).setup().get();
        // The send button is the first child of the action bar's right-button container.
        View send = ((android.view.ViewGroup) f.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0);
        send.performClick();
        assertEquals(f.getString(R.string.feedback_toast_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.edit)).setText("闹钟很好用");
        send.performClick();
        assertEquals(f.getString(R.string.feedback_toast_success), ShadowToast.getTextOfLatestToast());
        // The umeng_fb_stub preferences hold the sent text followed by a newline, and the screen
        // closes after sending.
        assertEquals("闹钟很好用\n", mApp.getSharedPreferences("umeng_fb_stub", 0).getString("replies", null));
        assertTrue(f.isFinishing());
    }

    /**
     * Sends a push broadcast to the app's own package, runs the looper, and returns the intent
     * inside the notification's content PendingIntent. Every push is shown under notification id
     * 1, so each call reads the newest one, and its channel must already exist.
     */
    private Intent push(String custom) {
        mApp.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(mApp.getPackageName())
                .putExtra("title", "t").putExtra("content", "c").putExtra("custom_content", custom));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageOpensTheScreenSchemaManagerPicks() {
        // comment_c opens the comments screen and also sends the new-tip broadcast.
        assertEquals(CommentsActivity.class.getName(), push("{a:'Message',p:{type:'comment_c'}}").getComponent().getClassName());
        assertTrue(mBroadcasts.contains("cxwx.action.SHOW_NEW_TIP"));
        assertEquals(NoticeActivity.class.getName(), push("{a:'Message',p:{type:'like'}}").getComponent().getClassName());
        // For chat, only the extra_tab extra on the intent is checked.
        assertEquals("message", push("{a:'Message',p:{type:'chat'}}").getStringExtra("extra_tab"));
        // A Subject push opens the ring detail with the subject id as extra_id; type P opens the
        // photo detail instead.
        Intent ring = push("{a:'Subject',p:{type:'V',subjectId:'7'}}");
        assertEquals(RingDetailActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("7", ring.getStringExtra("extra_id"));
        assertEquals(FeedPhotoDetailActivity.class.getName(), push("{a:'Subject',p:{type:'P',subjectId:'8'}}").getComponent().getClassName());
        // Brower passes its params as extra_data; an unknown action falls back to WelcomeActivity.
        assertEquals("http://127.0.0.1/x", push("{a:'Brower',p:{params:'http://127.0.0.1/x'}}").getStringExtra("extra_data"));
        assertEquals(WelcomeActivity.class.getName(), push("{a:'Other'}").getComponent().getClassName());
    }

    @Test
    public void locationFixIsStoredAndSentWhenLoggedIn() throws Exception {
        login();
        final String uid = Account.getInstance(mApp).getUid();
        // The fix that baidu_location_stub will report once a location is requested.
        mApp.getSharedPreferences("baidu_location_stub", 0).edit().putString("latitude", "39.9").putString("longitude", "116.4").commit();
        Field f = AlarmApplication.class.getDeclaredField("mLocationManager");
        f.setAccessible(true);
        ((MyLocationManager) f.get(mApp)).requestLocation();
        // The fix reaches the server asynchronously; the account and the application's location
        // hold it as well.
        waitFor(() -> serverUser(uid).has("_lat"));
        assertEquals(39.9, serverUser(uid).get("_lat").getAsDouble(), 1e-4);
        assertEquals(116.4, serverUser(uid).get("_lon").getAsDouble(), 1e-4);
        assertEquals(39.9, Account.getInstance(mApp).getLatitude(), 1e-4);
        assertEquals(116.4, ((AlarmApplication) mApp).getLocation().getLongitude(), 1e-9);
    }
}
