/*
 * Clears the app's static state by reflection around each Robolectric test. Every static field of
 * a listed class whose type is that class is set to null, and PreferenceManager's map is emptied,
 * so the next access builds objects for the current application. CacheManager's instance is kept
 * but pointed at the new application. After each test the test host is stopped and the image
 * loader destroyed before the reset.
 */
package com.lannovo.alarm;

import android.support.v4.content.LocalBroadcastManager;

import com.lannovo.alarm.auth.MyAuthorization;
import com.lannovo.alarm.auth.SessionManager;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.ccp.CCPHelper;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;
import com.lannovo.alarm.ccp.sqlite.MessageSqliteManager;
import com.lannovo.alarm.download.DownloadManager;
import com.lannovo.alarm.util.MessageTipHelper;
import com.lannovo.alarm.util.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric runs this in place of AlarmApplication (the "Test" prefix of the manifest's name) for
 * every test class. Robolectric keeps static fields between tests, so the app's singletons would
 * hand a later test the previous test's application, preferences, account, databases and local
 * broadcast receivers: they are forgotten before the app starts and after each test, and requests
 * still on their way end first.
 */
public class TestAlarmApplication extends AlarmApplication implements TestLifecycleApplication {

    /**
     * For each class only static fields typed as the class itself are reset, so an instance kept
     * in a field of another type survives.
     */
    private static final Class<?>[] SINGLETONS = {
            Account.class, Settings.class, MessageTipHelper.class, SessionManager.class,
            MyAuthorization.class, CCPHelper.class, CcpDaemonService.class, CCPSqliteManager.class,
            MessageSqliteManager.class, DownloadManager.class, LocalBroadcastManager.class};

    @Override
    public void onCreate() {
        // Runs before super.onCreate(), so whatever the base class sets up there starts from empty
        // singletons.
        forgetSingletons();
        try {
            // CacheManager keeps its worker but must work for this application: its translators
            // would otherwise fill PreferenceManager and Account with the first test's ones.
            Field instance = CacheManager.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            Object manager = instance.get(null);
            // Null means no instance exists yet, so there is nothing to rebind.
            if (manager != null) {
                Field context = CacheManager.class.getDeclaredField("mContext");
                context.setAccessible(true);
                context.set(manager, this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the run at once instead of leaving stale state.
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Runs after each test method, in this order: test host, image loader, then singletons.
        TestHost.stop();
        ImageLoader.getInstance().destroy();
        forgetSingletons();
    }

    private static void forgetSingletons() {
        try {
            for (Class<?> type : SINGLETONS) {
                for (Field field : type.getDeclaredFields()) {
                    // Constants and static fields of other types keep their values. setAccessible
                    // lets private fields be written, but a final field of the matching type would
                    // throw IllegalAccessException and end the run as an AssertionError.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field preferences = PreferenceManager.class.getDeclaredField("sInstanceMap");
            preferences.setAccessible(true);
            ((Map<?, ?>) preferences.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
