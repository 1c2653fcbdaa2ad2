/*
 * Follows the app's start from WelcomeActivity to the screen it picks, with TestHost started
 * before each test and stopped after it. launch builds the welcome screen, polls the application's
 * started-activity queue until it opens something, checks the class, and creates that screen from
 * the same Intent. Each test sets the state that picks a route: guide flags, a lock password, a
 * login or a sex on the account. It then drives the guide's sex choice, the sex prompt over the
 * main screen, the lock screen's password check, or the main screen's tabs and new-message tip.
 */
package com.lannovo.alarm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.Settings;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.ui.activity.GuideActivity;
import com.lannovo.alarm.ui.activity.GuideInfoActivity;
import com.lannovo.alarm.ui.activity.LockActivity;
import com.lannovo.alarm.ui.activity.MainActivity;
import com.lannovo.alarm.ui.activity.WelcomeActivity;
import com.lannovo.alarm.util.GuideHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The routes from the launcher: guide, lock screen, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
        TestHost.idle(300);
    }


    /** Starts the launcher and returns the screen it opens, created. */
    static <T extends Activity> T launch(Class<T> expected) {
        // The next screen is polled for rather than read once, since the welcome screen may start
        // it after setup returns.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        final Intent[] next = new Intent[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off Robolectric's queue, so each poll
                // sees only starts not yet read.
                next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // Creating the screen from the captured Intent keeps whatever extras the welcome screen
        // put on it.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /**
     * Consumes the activity's next started Intent; null when it started nothing, which the prompt
     * test relies on.
     */
    private static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunGuideChoosesSexThenMain() {
        // With no guide flag, password or login set, the launcher must open the guide.
        GuideActivity guide = launch(GuideActivity.class);
        // Host discovery answered, then registerThirdPartService registered push.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.context().getSharedPreferences("xg_stub", 0).contains("token");
            }
        });
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // Jumps to the third page (index 2) without animation; the idle lets the page appear
        // before guide3_bottom is tapped.
        pager.setCurrentItem(2, false);
        TestHost.idle(50);
        guide.findViewById(R.id.guide3_bottom).performClick();
        TestHost.idle(50);
        // Signed out, the choice lands on the local account, clears guide_welcome, starts the main
        // screen and closes the guide.
        guide.findViewById(R.id.girl).performClick();
        assertEquals("F", Account.getInstance(guide).getSex());
        assertFalse(GuideHelper.isGuide("guide_welcome"));
        assertEquals(MainActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void loggedInGuideSavesSexOnServer() throws Exception {
        // Logging in before launch makes the guide's choice go to the server, so the guide closes
        // only after that request.
        String uid = TestHost.login("guide-user");
        GuideActivity guide = launch(GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        TestHost.idle(50);
        guide.findViewById(R.id.guide3_bottom).performClick();
        TestHost.idle(50);
        guide.findViewById(R.id.boy).performClick();
        // The guide closes once the server has saved the sex.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guide.isFinishing();
            }
        });
        // Read back through the API rather than Account, so the check proves the server stored
        // "M", not just the phone.
        String reply = TestHost.request(ApiRequest.getUserInfoRequest(uid));
        assertEquals("M", ApiResponse.getUser(reply).result.mSex);
    }

    @Test
    public void signedOutSexPromptOverTheMainScreenOnlyCloses() {
        // With both flags set and no sex on the account, the launcher opens the main screen, which
        // starts the sex prompt over itself.
        GuideHelper.setGuide("guide_welcome", true);
        GuideHelper.setGuide("guide_alarm", true);
        MainActivity main = launch(MainActivity.class);
        Intent prompt = nextStarted(main);
        assertEquals(GuideInfoActivity.class.getName(), prompt.getComponent().getClassName());
        GuideInfoActivity info = Robolectric.buildActivity(GuideInfoActivity.class, prompt).setup().get();
        info.findViewById(R.id.girl).performClick();
        assertEquals("F", Account.getInstance(info).getSex());
        // Signed out, the prompt starts no screen after the choice; it only finishes, unlike the
        // guide, which goes on to the main screen.
        assertNull(nextStarted(info));
        assertTrue(info.isFinishing());
    }

    @Test
    public void passwordOpensLockScreen() {
        GuideHelper.setGuide("guide_welcome", true);
        // A saved password sends the launcher to LockActivity even though guide_alarm is not set
        // here.
        Settings.getInstance(TestHost.context()).setPassword("1234");
        final LockActivity lock = launch(LockActivity.class);
        EditText password = (EditText) lock.findViewById(R.id.password);
        // No button is pressed: typing alone triggers the check, and a wrong code shows
        // password_error in the status text, while the right one below starts the main screen.
        password.setText("1111");
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lock.getString(R.string.password_error).equals(
                        ((TextView) lock.findViewById(R.id.lock_status_text)).getText().toString());
            }
        });
        password.setText("1234");
        final Intent[] next = new Intent[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(lock);
                return next[0] != null;
            }
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTabsAndNewTip() {
        GuideHelper.setGuide("guide_welcome", true);
        GuideHelper.setGuide("guide_alarm", true);
        Account.getInstance(TestHost.context()).setSex("M");
        MainActivity main = launch(MainActivity.class);
        // Robolectric keeps the tabs in its TabHost shadow instead of the layout's TabWidget.
        String[] tags = {MainActivity.TAB_RING, MainActivity.TAB_TA, MainActivity.TAB_ALARMS,
                MainActivity.TAB_ME, MainActivity.TAB_MESSAGE};
        // All five tabs must be registered, or the later lookup of the message tab would give
        // null.
        for (String tag : tags) {
            assertNotNull(Shadows.shadowOf(main.getTabHost()).getSpecByTag(tag));
        }
        // The tip lives inside the message tab's indicator view, taken from the tab spec in
        // Robolectric's TabHost shadow.
        View tip = Shadows.shadowOf(Shadows.shadowOf(main.getTabHost()).getSpecByTag(MainActivity.TAB_MESSAGE))
                .getIndicatorAsView().findViewById(R.id.new_tip);
        assertEquals(View.GONE, tip.getVisibility());
        // LocalBroadcastManager delivers through a main-thread Handler, so the looper is idled
        // before each check; extra_id picks which tab's tip is shown or hidden.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("cxwx.action.SHOW_NEW_TIP").putExtra("extra_id", MainActivity.TAB_MESSAGE));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tip.getVisibility());
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("cxwx.action.CANCEL_NEW_TIP").putExtra("extra_id", MainActivity.TAB_MESSAGE));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tip.getVisibility());
    }
}
