/*
 * Robolectric screen tests of the alarm clock. Each test builds real activities, drives their
 * views, and checks what reached the alarm provider through stored(), the shadow AlarmManager and
 * the started activities. setUp fixes the clock at at(14, 10, 0) in Asia/Shanghai, so expected
 * times are written with AlarmsTest.at. Pickers started for a result are run by pick(): it builds
 * the requested activity, lets a lambda set it, clicks its confirm text and feeds the result back;
 * text() finds the shown view with a given text. Tests that need rings or history start TestHost
 * and sign in first, and fireAndRing() chains the scheduled alarm, the notification, the ringing
 * screen and the player service.
 */
package com.lannovo.alarm.alarmclock;

import static com.lannovo.alarm.alarmclock.AlarmsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.rings.RingsTestBase;
import com.lannovo.alarm.ui.activity.AddAlarmActivity;
import com.lannovo.alarm.ui.activity.AlarmListActivity;
import com.lannovo.alarm.ui.activity.EditAlarmActivity;
import com.lannovo.alarm.ui.activity.GuideAlarmActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmDayRepeatActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmTemplateActivity;
import com.lannovo.alarm.ui.activity.SelectAlarmWeekRepeatActivity;
import com.lannovo.alarm.ui.fragment.BaseSetAlarmFragment;
import com.lannovo.alarm.ui.view.PullToRefreshEnhanceListView;
import com.lannovo.alarm.ui.view.TimePicker;
import com.lannovo.alarm.util.GuideHelper;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lannovo.alarm")
public class AlarmScreensTest {
    private Application mApp;
    private ShadowAlarmManager mAlarmManager;

    @Before
    public void setUp() {
        // The zone is set before any time is computed, because at() and the app both use the
        // default zone and every expected wall-clock value depends on it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Moves Robolectric's clock to 10:00 on day 14, which is "now" for every test unless a
        // test changes it.
        SystemClock.setCurrentTimeMillis(at(14, 10, 0));
        mApp = RuntimeEnvironment.getApplication();
        mAlarmManager = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // The guide flag starts out true in every test; experienceAlarmCountsDownAndRings sets it
        // to false to get the guide screen from the list.
        GuideHelper.setGuide("guide_alarm", true);
    }

    static void idle() {
        // Runs only messages that are already due on the main looper; delayed ones need idleFor.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that collects every TextView whose text equals the given one and which
     * isShown(), so a matching view that is hidden is never returned.
     */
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

    static View text(View root, String text) {
        List<TextView> found = texts(root, text, new ArrayList<TextView>());
        // Fails with the text in the message instead of an index error; the first match in tree
        // order wins.
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }

    static View text(Activity a, String text) {
        return text(a.getWindow().getDecorView(), text);
    }

    static Alarm alarm(int hour, int minute, String periodDay) {
        // Starts from AlarmsTest's enabled alarm and sets ringToneType 1, which the list row shows
        // as 随机铃声 in listsLocalAlarms.
        Alarm a = AlarmsTest.alarm(hour, minute);
        a.templateType = "起床";
        a.ringToneType = 1;
        // A null periodDay makes a one-shot alarm; otherwise it lists weekday numbers, with 1 for
        // Monday and 7 for Sunday as AlarmsTest shows.
        a.periodDay = periodDay;
        return a;
    }

    static List<Alarm> stored() {
        List<Alarm> list = new ArrayList<Alarm>();
        // Reads straight from the provider the app writes to, independent of any screen; the
        // cursor is closed after every row has become an Alarm.
        Cursor c = Alarms.getAlarmsCursor(RuntimeEnvironment.getApplication().getContentResolver());
        while (c.moveToNext()) {
            list.add(new Alarm(c));
        }
        c.close();
        return list;
    }

    /** Opens the picker the screen asked for, sets it, confirms and hands the result back. */
    static void pick(Activity from, Class<? extends Activity> cls, java.util.function.Consumer<Activity> set) {
        // Takes the next activity the screen started for a result and checks that it is the
        // expected picker before building it.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), asked.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(cls, asked.intent).setup().get();
        set.accept(picker);
        text(picker, "完成").performClick();
        // Hands the picker's result code and intent back as if the system had finished it; idle()
        // then runs what onActivityResult posted.
        Shadows.shadowOf(from).receiveResult(asked.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        idle();
    }

    static NumberPicker number(Activity a, int id) {
        return (NumberPicker) a.findViewById(id);
    }

    static ListView list(Activity a) {
        // The list sits inside a pull-to-refresh wrapper, so rows are counted on the inner
        // ListView.
        return ((PullToRefreshEnhanceListView) a.findViewById(R.id.list)).getRefreshableView();
    }

    static int rows(Activity a) {
        // Adapter count minus header and footer views; for example, 1 header, 2 alarms and no
        // footers gives 2.
        return list(a).getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount();
    }

    static void waitForRows(Activity a, int count) throws InterruptedException {
        // Rows load off the main thread, so this sleeps up to 200 × 20 ms, idling between sleeps,
        // and then requires the exact count, so extra rows fail as well.
        for (int i = 0; i < 200 && rows(a) < count; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, rows(a));
    }

    @Test
    public void listsLocalAlarms() throws Exception {
        // The disabled alarm is added first, so the order checked below comes from the enabled
        // state and not from insertion order.
        Alarm off = alarm(7, 0, null);
        off.enabled = false;
        Alarms.addAlarm(mApp, off);
        Alarms.addAlarm(mApp, alarm(11, 30, "1,2"));
        Activity a = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        waitForRows(a, 2);
        // Enabled first, then the disabled one.
        View first = list(a).getChildAt(list(a).getHeaderViewsCount());
        assertEquals("11:30", ((TextView) first.findViewById(R.id.title_txt)).getText().toString());
        // The 11:30 alarm is still ahead of the 10:00 clock, so its date shows day 14.
        assertEquals("12月14日", ((TextView) first.findViewById(R.id.date_txt)).getText().toString());
        // Weekdays 1 and 2 are shown as names, each followed by two spaces.
        text(first, "周一  周二  ");
        text(first, "随机铃声");
    }

    @Test
    public void addsRandomRingAlarmOnWeekdays() {
        Activity a = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        TimePicker picker = (TimePicker) a.findViewById(R.id.time_picker);
        // With ampm at 1, hour 6 and minute 45 give 18:45, which is still ahead of 10:00, so the
        // next time asserted below falls on day 14; the title keeps "06:45".
        number(a, R.id.ampm).setValue(1);
        number(a, R.id.hour).setValue(6);
        number(a, R.id.minute).setValue(45);
        // Setting the wheels by value does not notify their listeners, so the picker's change
        // callback is called by hand to take the new time.
        picker.onValueChange(null, 0, 0);
        a.findViewById(R.id.template_type_txt).performClick();
        // Index 2 on the template wheel becomes the templateType asserted below.
        pick(a, SelectAlarmTemplateActivity.class, p -> number(p, R.id.number_picker).setValue(2));
        a.findViewById(R.id.repeat_week_root).performClick();
        // Clicking weekdays 1 and 3 is stored as "1,3".
        pick(a, SelectAlarmWeekRepeatActivity.class, p -> {
            text(p, "周一").performClick();
            text(p, "周三").performClick();
        });
        // 不重复 on the interval picker keeps the picked time.
        a.findViewById(R.id.repeat_day_root).performClick();
        pick(a, SelectAlarmDayRepeatActivity.class, p -> { });
        // Confirming saves the alarm and finishes the screen, as the last assertion checks.
        text(a, "完成").performClick();

        Alarm saved = stored().get(0);
        assertEquals("运动", saved.templateType);
        assertEquals("1,3", saved.periodDay);
        // No interval was picked, so periodDuration stays null.
        assertNull(saved.periodDuration);
        assertEquals(1, saved.ringToneType);
        assertEquals(at(14, 18, 45), saved.nextAlarmTime);
        assertEquals("06:45", saved.title);
        assertTrue(a.isFinishing());
    }

    @Test
    public void randomRingAlarmTakesThePickedTemplatesRings() throws Exception {
        // Rings are published to and loaded from the server, so these tests need a fresh server
        // and a signed-in user.
        TestHost.start();
        TestHost.login("a");
        RingsTestBase.publish("早", "起床", false);
        String water = RingsTestBase.publish("水", "喝水", false);
        Activity a = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        BaseSetAlarmFragment pane = (BaseSetAlarmFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.root_container);
        // The pane loads the default template's rings in the background; exactly one published
        // ring matches that template.
        TestHost.waitFor(() -> pane.getRandomRingList().size() == 1);
        a.findViewById(R.id.template_type_txt).performClick();
        pick(a, SelectAlarmTemplateActivity.class, p -> number(p, R.id.number_picker).setValue(1));
        TestHost.waitFor(() -> pane.getRandomRingList().size() == 1);
        text(a, "完成").performClick();
        // Only the ring published under the picked template ends up in ringToneId.
        assertEquals("喝水", stored().get(0).templateType);
        assertEquals(Arrays.asList(water), stored().get(0).ringToneId);
    }

    @Test
    public void timePickerKeepsMidnightAndNoon() {
        Activity a = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        TimePicker picker = (TimePicker) a.findViewById(R.id.time_picker);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Hours 0 and 12 are the edges of a 12-hour wheel; a set-then-get round trip must keep
        // each as it is.
        for (int hour : new int[] {0, 12}) {
            picker.setData(at(14, hour, 30));
            c.setTimeInMillis(picker.getData());
            assertEquals(hour, c.get(java.util.Calendar.HOUR_OF_DAY));
            assertEquals(30, c.get(java.util.Calendar.MINUTE));
        }
    }

    @Test
    public void addsFixedRingAlarmWithInterval() {
        com.lannovo.alarm.model.Ring ring = new com.lannovo.alarm.model.Ring();
        ring.mRingId = "5";
        ring.mTitle = "起床歌";
        ring.mResourceType = "S";
        ring.mResourceName = "abc";
        // Passing a Ring in extra_data makes the screen start as a fixed-ring alarm, which shows
        // as ringToneType 0 below.
        Intent intent = new Intent(mApp, AddAlarmActivity.class).putExtra("extra_data", ring);
        Activity a = Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
        a.findViewById(R.id.repeat_day_root).performClick();
        pick(a, SelectAlarmDayRepeatActivity.class, p -> {
            number(p, R.id.number_picker).setValue(3);
            // the end time wheel can be brought whole onto the screen
            View end = p.findViewById(R.id.end_time_picker);
            // Asks the scroll parents to bring the whole wheel into view; the assertion then
            // requires the visible part to be the wheel's full, non-zero height.
            end.requestRectangleOnScreen(new android.graphics.Rect(0, 0, end.getWidth(), end.getHeight()), true);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(end.getGlobalVisibleRect(shown) && shown.height() == end.getHeight() && shown.height() > 0);
        });
        // A value of 3 on the interval wheel stands for three hours: it becomes this label and 3 ×
        // 3600000 = 10800000 ms in periodDuration.
        assertEquals("间隔3小时", ((TextView) a.findViewById(R.id.repeat_day_txt)).getText().toString());
        text(a, "完成").performClick();

        Alarm saved = stored().get(0);
        assertEquals(0, saved.ringToneType);
        assertEquals("5", saved.ringToneId.get(0));
        assertEquals("起床歌", saved.ringToneName);
        assertEquals("" + 3 * 3600000L, saved.periodDuration);
        // Compared after dividing by 60000, so seconds and milliseconds in timeEnd are ignored.
        assertEquals(at(14, 22, 0) / 60000, saved.timeEnd / 60000);
        // With the clock at 10:00, the next time asserted is 13:00 on day 14, three hours later.
        assertEquals(at(14, 13, 0), saved.nextAlarmTime);
    }

    @Test
    public void editsEnablesAndDeletes() {
        Alarm alarm = alarm(8, 0, null);
        Alarms.addAlarm(mApp, alarm);
        Intent intent = new Intent(mApp, EditAlarmActivity.class).putExtra("extra_data", alarm);
        Activity a = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup().get();
        // Each click on this button toggles enabled, and its label follows the new state.
        a.findViewById(R.id.cancel_btn_root).performClick();
        assertFalse(stored().get(0).enabled);
        assertEquals("开启闹钟", ((TextView) a.findViewById(R.id.cancel_btn)).getText().toString());
        a.findViewById(R.id.cancel_btn_root).performClick();
        assertTrue(stored().get(0).enabled);

        ((NumberPicker) a.findViewById(R.id.minute)).setValue(20);
        ((TimePicker) a.findViewById(R.id.time_picker)).onValueChange(null, 0, 0);
        text(a, "完成").performClick();
        // 8:20 has already passed at 10:00, so the next time is day 15.
        assertEquals(at(15, 8, 20), stored().get(0).nextAlarmTime);

        // The screen is built again from the same intent to reach its delete button.
        a = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup().get();
        a.findViewById(R.id.delete_btn).performClick();
        assertTrue(stored().isEmpty());
    }

    static void choose(String item) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The item is found by its label, so the test does not depend on the order of the dialog's
        // items.
        int index = java.util.Arrays.asList(Shadows.shadowOf(dialog).getItems()).indexOf(item);
        Shadows.shadowOf(dialog).clickOnItem(index);
        idle();
    }

    @Test
    public void ringPickerSwitchesFixedRingToRandom() {
        Alarm alarm = alarm(8, 0, null);
        alarm.ringToneType = 0;
        alarm.ringToneId.add("5");
        alarm.ringToneName = "起床歌";
        Alarms.addAlarm(mApp, alarm);
        Intent intent = new Intent(mApp, EditAlarmActivity.class).putExtra("extra_data", alarm);
        Activity a = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup().get();
        // Clicking the shown ring name starts the ring picker for a result, taken below without
        // pick() because this picker has no confirm text.
        text(a, "起床歌").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                Shadows.shadowOf(a).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(
                com.lannovo.alarm.ui.activity.SelectAlarmRingActivity.class, asked.intent).setup().get();
        // item1 is the picker row that leads to the random mode checked below.
        picker.findViewById(R.id.item1).performClick();
        Shadows.shadowOf(a).receiveResult(asked.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        text(a, "随机铃声");
        text(a, "完成").performClick();
        assertEquals(1, stored().get(0).ringToneType);
        // Switching to random clears the fixed ring id as well as changing the type.
        assertTrue(stored().get(0).ringToneId.isEmpty());
    }

    @Test
    public void unlockAfterWrongPasswordAsksForThePasswordAgain() {
        com.lannovo.alarm.Settings.getInstance(mApp).setPassword("1234");
        Activity a = Robolectric.buildActivity(com.lannovo.alarm.ui.activity.LockActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.password)).setText("4321");
        // idleFor moves the looper clock on by two seconds, so any delayed checks due within that
        // time run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("请输入密码", ((TextView) a.findViewById(R.id.lock_status_text)).getText().toString());
    }

    @Test
    public void longPressCancelsThenDeletes() throws Exception {
        Alarms.addAlarm(mApp, alarm(9, 0, null));
        Activity a = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        waitForRows(a, 1);
        ListView lv = list(a);
        int row = lv.getHeaderViewsCount();
        // The long-click listener is called directly for the first data row, which sits below any
        // header views.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, 0);
        idle();
        choose("取消闹钟");
        // Cancelling marks the alarm cancelled and also disables it.
        assertTrue(stored().get(0).isCancel);
        assertFalse(stored().get(0).enabled);

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, 0);
        idle();
        choose("删除闹钟");
        assertTrue(stored().isEmpty());
    }

    /** Fires the scheduled alarm at its time and opens the ringing screen it asks for; the ring plays. */
    private Activity fireAndRing(int id) {
        // The clock is moved to the trigger time before firing, so the app sees the alarm as on
        // time.
        ShadowAlarmManager.ScheduledAlarm next = mAlarmManager.peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(next.triggerAtTime);
        mAlarmManager.fireAlarm(next);
        idle();
        Intent alert = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(id, ((Alarm) alert.getSerializableExtra("intent.extra.alarm"))._id);
        // The alarm is also posted as a notification keyed by the alarm id, with a full-screen
        // intent.
        assertTrue(Shadows.shadowOf((android.app.NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(id).fullScreenIntent != null);
        Activity a = Robolectric.buildActivity(AlarmAlertActivity.class, alert).setup().get();
        Uri ring = Uri.parse(AlarmRingData.getDefaultRing().mResourceName);
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare; the
        // default ring is given a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Player starts are only recorded until servePlayer hands them to the service, so
        // isPlaying is checked after it.
        TestHost.servePlayer();
        assertTrue(com.lannovo.alarm.AlarmApplication.getInstance().getRadioPlayerEngineInterface().isPlaying());
        return a;
    }

    @Test
    public void firesRingsSnoozesAndFiresAgain() {
        Alarm alarm = alarm(11, 0, null);
        Alarms.addAlarm(mApp, alarm);
        Activity a = fireAndRing(alarm._id);
        // The snooze is measured from the moment of the tap, five minutes after it.
        long tapAt = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        ((ViewGroup) a.findViewById(R.id.root_container)).getChildAt(0).performClick();
        TestHost.servePlayer();
        assertFalse(com.lannovo.alarm.AlarmApplication.getInstance().getRadioPlayerEngineInterface().isPlaying());
        assertEquals(tapAt + 5 * 60 * 1000, mAlarmManager.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(Alarms.getSnoozedIds(mApp).contains(String.valueOf(alarm._id)));
        // Firing again checks that the snooze alarm carries the same alarm id and rings as before.
        fireAndRing(alarm._id);
    }

    @Test
    public void snoozedScreenMadeAgainLeavesNoCountdownBehind() {
        Alarm alarm = alarm(11, 0, null);
        Alarms.addAlarm(mApp, alarm);
        Activity a = fireAndRing(alarm._id);
        ((ViewGroup) a.findViewById(R.id.root_container)).getChildAt(0).performClick();
        a.recreate(); // e.g. the phone is turned while the snooze counts down
        // Six minutes of looper time covers the five-minute snooze; the id must still be in the
        // snoozed set, so the recreated screen has not cleared it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(Alarms.getSnoozedIds(mApp).contains(String.valueOf(alarm._id)));
    }

    @Test
    public void videoAlarmSnoozedThenReplayedToItsEndKeepsTheSnooze() throws Exception {
        TestHost.start();
        TestHost.login("a");
        // Every media source reports 3000 ms, so the four-second idle below lets the replay run to
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Ring ring = ApiResponse.getRingDetail(TestHost.request(
                ApiRequest.getRingDetailRequest(RingsTestBase.publish("视频", "起床", true)))).result;
        Alarm alarm = alarm(11, 0, null);
        alarm.ringToneType = 0;
        alarm.ringToneId.add(ring.mRingId);
        alarm.ringResourceType = 1;
        alarm.ringResourceId = ring.mResourceName;
        Alarms.addAlarm(mApp, alarm);
        Activity a = Robolectric.buildActivity(AlarmAlertActivity.class,
                new Intent(mApp, AlarmAlertActivity.class).putExtra("intent.extra.alarm", alarm)).setup().get();
        SurfaceVideoView video = (SurfaceVideoView) a.findViewById(R.id.record_preview);
        // The surface callback is called by hand so the video view starts its player.
        video.surfaceCreated(video.getHolder());
        // Each round advances the looper by 300 ms so preparation and start can finish.
        TestHost.waitFor(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return video.isPlaying();
        });
        View screen = ((ViewGroup) a.findViewById(R.id.root_container)).getChildAt(0);
        screen.performClick(); // snooze
        screen.performClick(); // play again
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(video.isPlaying());
        assertTrue(Alarms.getSnoozedIds(mApp).contains(String.valueOf(alarm._id)));
    }

    @Test
    public void slideDismissesAndSetsNextTime() {
        Alarm alarm = alarm(11, 0, "1,3");
        Alarms.addAlarm(mApp, alarm);
        Activity a = fireAndRing(alarm._id);
        idle();
        ViewGroup slide = (ViewGroup) a.findViewById(R.id.close_time_root);
        View knob = a.findViewById(R.id.time_close_txt);
        text(a, "滑动关闭闹钟");
        // The touch starts one pixel inside the knob's top-left corner.
        float x = knob.getLeft() + 1;
        float y = knob.getTop() + 1;
        // a drag just past the time leaves the alarm ringing, one to the end dismisses it
        for (float to : new float[] {x + knob.getWidth() + 2, x + 5000}) {
            assertTrue(slide.isShown());
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, y, 0));
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, y, 0));
            idle();
        }
        text(a, "闹钟已关闭");
        // A repeating alarm for days 1 and 3 rang on Monday the 14th, so the next is Wednesday the
        // 16th at 11:00, both stored and scheduled.
        assertEquals(at(16, 11, 0), stored().get(0).nextAlarmTime);
        assertEquals(at(16, 11, 0), mAlarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void listsServerHistoryOfARing() throws Exception {
        com.lannovo.alarm.TestHost.start();
        com.lannovo.alarm.TestHost.login("a");
        Alarm alarm = alarm(11, 0, null);
        Alarms.addAlarm(mApp, alarm);
        fireAndRing(alarm._id);
        // History is sent to the server in the background; polling the history request until its
        // reply contains tagName waits for it.
        com.lannovo.alarm.TestHost.waitFor(() -> com.lannovo.alarm.TestHost.request(
                com.lannovo.alarm.api.ApiRequest.getAlarmHistoryListRequest()).contains("tagName"));
        Activity a = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // Two rows: the local alarm and, behind it, the server's history entry.
        waitForRows(a, 2);
        Alarm history = (Alarm) list(a).getAdapter().getItem(list(a).getHeaderViewsCount() + 1);
        assertTrue(history instanceof com.lannovo.alarm.model.AlarmHistory);
        assertEquals("起床", history.templateType);
        // The history keeps the time the alarm rang, 11:00 on day 14, rather than its next time.
        assertEquals(at(14, 11, 0), history.alarmTime);
    }

    @Test
    public void leavingTheExperienceCountdownEarlyEndsIt() {
        // The guide is left before its countdown ends; without that, six seconds of looper time
        // would be enough to store the experience alarm, as the next test shows.
        Robolectric.buildActivity(GuideAlarmActivity.class).setup().pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void experienceAlarmCountsDownAndRings() {
        GuideHelper.setGuide("guide_alarm", false);
        Activity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        Intent guide = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(GuideAlarmActivity.class.getName(), guide.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(GuideAlarmActivity.class, guide).setup().get();
        // Five seconds of looper time in one-second steps; by then the experience alarm is stored
        // and the guide screen is finishing.
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("体验", stored().get(0).templateType);
        assertTrue(a.isFinishing());
        // After the countdown the guide flag reads false again.
        assertFalse(GuideHelper.isGuide("guide_alarm"));
        Intent alert = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
        Activity ringing = Robolectric.buildActivity(AlarmAlertActivity.class, alert).setup().get();
        text(ringing, "女汉子也有春天哦！");
        // The guide ring (a video) is fetched through the download subsystem.
        assertTrue(com.lannovo.alarm.download.PackageInfos.getPackageInfo(mApp.getContentResolver(), "67") != null);
    }
}
