package com.lannovo.alarm.alarmclock;

import static com.lannovo.alarm.alarmclock.AlarmsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lannovo.alarm.R;
import com.lannovo.alarm.service.RadioPlayerService;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.AlarmListActivity;
import com.lannovo.alarm.ui.activity.EditAlarmActivity;
import com.lannovo.alarm.ui.activity.GuideAlarmActivity;
import com.lannovo.alarm.ui.view.TimePicker;
import com.lannovo.alarm.util.GuideHelper;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    private Application mApp;
    private ShadowAlarmManager mAlarmManager;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SystemClock.setCurrentTimeMillis(at(14, 10, 0));
        mApp = RuntimeEnvironment.getApplication();
        mAlarmManager = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        GuideHelper.setGuide("guide_alarm", true);
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pool threads finish and their results reach the main looper. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    static List<TextView> texts(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
        return out;
    }

    static View text(Activity a, String text) {
        List<TextView> found = texts(a.getWindow().getDecorView(), text, new ArrayList<TextView>());
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }

    static Alarm alarm(int hour, int minute, String periodDay) {
        Alarm a = AlarmsTest.alarm(hour, minute);
        a.templateType = "起床";
        a.ringToneType = 1;
        a.periodDay = periodDay;
        return a;
    }

    static List<Alarm> stored(Context context) {
        List<Alarm> list = new ArrayList<Alarm>();
        Cursor c = Alarms.getAlarmsCursor(context.getContentResolver());
        while (c.moveToNext()) {
            list.add(new Alarm(c));
        }
        c.close();
        return list;
    }

    /** Starts the activity the last one asked for and hands its result back. */
    private Activity pick(Activity from, Class<? extends Activity> cls, String... taps) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(cls, intent).setup().get();
        for (String tap : taps) {
            text(picker, tap).performClick();
        }
        return picker;
    }

    private void giveBack(Activity from, Activity picker, int requestCode) {
        text(picker, "完成").performClick();
        idle();
        Shadows.shadowOf(from).receiveResult(
                Shadows.shadowOf(from).peekNextStartedActivityForResult() == null
                        ? new Intent(from, picker.getClass()) : new Intent(from, picker.getClass()),
                Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
    }

    private ListView list(Activity a) {
        return (ListView) ((com.lannovo.alarm.ui.view.PullToRefreshEnhanceListView) a.findViewById(R.id.list))
                .getRefreshableView();
    }

    @Test
    public void listsLocalAlarms() throws Exception {
        Alarm off = alarm(7, 0, null);
        off.enabled = false;
        Alarms.addAlarm(mApp, off);
        Alarms.addAlarm(mApp, alarm(11, 30, "1,2"));
        final Activity a = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() >= 2);
        idle();
        // Enabled first, then the disabled one with its cancel-free grey row.
        assertEquals("11:30", ((Alarm) list(a).getAdapter().getItem(list(a).getHeaderViewsCount()))._id == 0
                ? "" : ((Alarm) list(a).getAdapter().getItem(list(a).getHeaderViewsCount())).title);
        text(a, "周一  周二  ");
        text(a, "今天 上午");
    }
}
