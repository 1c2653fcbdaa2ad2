/*
 * Drives the ring-making screens under Robolectric: the audio recorder, the video recorder and its
 * preview, the local-video cutter and the publish screen. setUp starts TestHost, sets the
 * account's sex and signs in a user whose id is later used to read back published rings. Screens
 * are chained by taking each started intent from the previous activity's shadow and building the
 * next activity from it. Results go back through receiveResult to check that a screen finishes
 * when publish answers RESULT_FIRST_USER. Time is moved on with the main looper, except for audio,
 * which also needs real sleeps. A local content provider and ShadowMediaPlayer entries give the
 * media store's answer and the video lengths.
 */
package com.lannovo.alarm.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.record.video.view.SurfaceVideoView;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.ui.activity.RingPublishActivity;
import com.lannovo.alarm.ui.activity.RingRecordActivity;
import com.lannovo.alarm.ui.activity.RingVideoCutActivity;
import com.lannovo.alarm.ui.activity.RingVideoRecordActivity;
import com.lannovo.alarm.ui.fragment.RingVideoRecordPreviewFragment;
import com.lannovo.alarm.util.PreferenceManager;
import com.yixia.camera.model.MediaObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Making a ring: record audio, record video, cut a local video, publish; against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Id of record-user, set in setUp; the publish test lists this user's rings with it.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // Set before login; the publish test reads the tag lists with sex_filter set to the same
        // F.
        Account.getInstance(TestHost.context()).setSex("F");
        mUid = TestHost.login("record-user");
    }

    /**
     * Builds a one-pointer event at (x, 0) with zero times and dispatches it to the view directly,
     * so its listener gets the event without any hit testing.
     */
    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    /**
     * Presses, idles the main looper for millis so timers posted on press fire as if the finger
     * stayed down, then releases and idles fully so work posted on release runs. hold(v, 100) acts
     * as a tap; larger values act as a recording.
     */
    private static void hold(View v, long millis) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        touch(v, MotionEvent.ACTION_UP, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The audio recorder times itself by the wall clock. */
    private static void holdReal(View v, long millis) throws InterruptedException {
        // Presses and really sleeps for millis, then hold presses again, idles millis more and
        // releases, so the wall clock and the looper's timers both pass at least millis. In the
        // audio test, 5100 ms is enough for next to appear, where 100 ms was not.
        touch(v, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(millis);
        hold(v, millis);
    }

    private static View actionBarButton(Activity activity) {
        // The first child of the action bar's right container is the screen's forward button: next
        // on the recorder, publish on the publish screen.
        return ((ViewGroup) activity.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0);
    }

    private static Intent started(Activity activity, Class<?> target) {
        // Sees only activities started for a result, and consumes that entry from the shadow's
        // queue.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void confirm() {
        // Idles first so the dialog posted by the click exists, presses its positive button, then
        // idles again so the work it starts runs.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordAudioListenRerecordAndGoOnToPublish() throws Exception {
        // A plain Activity plays the ring tab that launches the recorder.
        Activity ringTab = Robolectric.buildActivity(Activity.class).setup().get();
        Account.getInstance(ringTab).logout();
        RingRecordActivity.launch(ringTab); // logged out: login first
        assertEquals(LoginActivity.class.getName(),
                shadowOf(ringTab).getNextStartedActivity().getComponent().getClassName());
        // Signs back in so the second launch reaches the recorder instead of login.
        TestHost.login("record-user");
        RingRecordActivity.launch(ringTab);
        RingRecordActivity activity = Robolectric.buildActivity(RingRecordActivity.class,
                shadowOf(ringTab).getNextStartedActivity()).setup().get();
        View next = actionBarButton(activity);
        ImageView button = (ImageView) activity.findViewById(R.id.radio_record).findViewById(R.id.image);
        // 100 ms is too short: a toast shows and next stays hidden.
        hold(button, 100);
        assertEquals("录音不能少于5秒", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, next.getVisibility());

        holdReal(button, 5100);
        assertEquals(View.VISIBLE, next.getVisibility());
        hold(button, 100); // a tap listens
        assertEquals(R.drawable.btn_radio_listen_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        hold(button, 100); // and stops
        assertEquals(R.drawable.btn_radio_listen, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A press with no release, then 1 s of looper time, counts as a long press: a new
        // recording starts and next hides again until holdReal finishes it.
        touch(button, MotionEvent.ACTION_DOWN, 0); // a long press records anew
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, next.getVisibility());
        holdReal(button, 5100);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        Intent publish = started(activity, RingPublishActivity.class);
        // 1 marks an audio recording; the video test expects 2.
        assertEquals(1, publish.getIntExtra("extra_record_type", 0));
        assertTrue(((File) publish.getSerializableExtra("extra_data")).exists());
        // RESULT_FIRST_USER from publish makes the recorder finish too.
        shadowOf(activity).receiveResult(publish, Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Holds the camera area for millis of looper time, then presses next; idling lets any fragment
     * change run.
     */
    private static void recordVideo(RingVideoRecordActivity activity, long millis) {
        hold(activity.findViewById(R.id.camera_layout), millis);
        activity.findViewById(R.id.next_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordVideoPreviewRerecordAndGoOnToPublish() {
        RingRecordActivity host = Robolectric.buildActivity(RingRecordActivity.class).setup().get();
        host.findViewById(R.id.btn_record_video).performClick();
        ActivityController<RingVideoRecordActivity> controller = Robolectric.buildActivity(
                RingVideoRecordActivity.class, started(host, RingVideoRecordActivity.class)).setup();
        RingVideoRecordActivity activity = controller.get();

        recordVideo(activity, 2000);
        assertEquals("视频不能少于5秒", ShadowToast.getTextOfLatestToast());
        // This second hold follows the refused one; afterwards the clip is accepted and the
        // preview fragment holds it in its arguments.
        recordVideo(activity, 4000);
        MediaObject clip = (MediaObject) activity.getSupportFragmentManager().findFragmentById(R.id.root_container)
                .getArguments().getSerializable("extra_data");
        assertTrue(new File(clip.getOutputTempVideoPath()).length() > 0);
        // Registers a 6000 ms duration for the temp file so the preview's media player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.context(),
                Uri.parse(clip.getOutputTempVideoPath())), new ShadowMediaPlayer.MediaInfo(6000, 0));
        SurfaceVideoView preview = (SurfaceVideoView) activity.findViewById(R.id.record_preview);
        // Called by hand so the view has its surface before the tap starts playback.
        preview.surfaceCreated(preview.getHolder());
        preview.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isPlaying());
        controller.pause().resume(); // playing again after a pause
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(preview.isPlaying());
        activity = controller.pause().resume().recreate().get(); // left within 100 ms of coming back
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the old preview's restart finds no activity
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_container)
                instanceof RingVideoRecordPreviewFragment);

        // Rerecord asks first; confirming deletes the temp clip and goes back to recording.
        activity.findViewById(R.id.rerecord_btn).performClick();
        confirm();
        assertFalse(new File(clip.getOutputTempVideoPath()).exists());
        recordVideo(activity, 6000);
        // recordVideo's own next brought up the preview; this second next, on the preview, starts
        // publish.
        activity.findViewById(R.id.next_btn).performClick();
        Intent publish = started(activity, RingPublishActivity.class);
        assertEquals(2, publish.getIntExtra("extra_record_type", 0));
        assertTrue(((File) publish.getSerializableExtra("extra_data")).exists());
        shadowOf(activity).receiveResult(publish, Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
        // The recorder passes publish's result code on as its own.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }

    /** The media store's answer for a picked video: its file path. */
    public static class Videos extends ContentProvider {
        /**
         * Path returned for every query; the test sets it before the picker result is delivered.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri, answers one row whose DATA column is sPath, with _id 1.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.VideoColumns.DATA, "_id"});
            cursor.addRow(new Object[] {sPath, 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickLocalVideoTrimCutAndGoOnToPublish() throws Exception {
        // The bytes are arbitrary: the player reads the registered duration, and the bytes are
        // only compared with the cut file.
        File video = new File(TestHost.context().getFilesDir(), "local.mp4");
        byte[] bytes = "local video".getBytes("UTF-8");
        Files.write(video.toPath(), bytes);
        Videos.sPath = video.getPath();
        // Registers the provider under the authority videos.test, the one used in the content uri
        // of the picker result.
        Robolectric.buildContentProvider(Videos.class).create("videos.test");
        // 40000 ms is past the accepted length, so the first next below is refused with a toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.context(), Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(40000, 0));

        RingVideoRecordActivity record = Robolectric.buildActivity(RingVideoRecordActivity.class).setup().get();
        record.findViewById(R.id.local_video_button).performClick();
        Intent pick = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked uri resolves through Videos to the file path, and the recorder then starts
        // the cutter.
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://videos.test/video/1")));
        Intent cutIntent = started(record, RingVideoCutActivity.class);

        RingVideoCutActivity activity = Robolectric.buildActivity(RingVideoCutActivity.class, cutIntent).setup().get();
        SurfaceVideoView videoView = (SurfaceVideoView) activity.findViewById(R.id.video_view);
        videoView.surfaceCreated(videoView.getHolder());
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.next_btn).performClick();
        assertEquals("视频长度须在5到30秒之间", ShadowToast.getTextOfLatestToast());

        View right = activity.findViewById(R.id.right_drag); // 40 s -> about 26 s
        // Dragging the right handle from x 300 to 200 shortens the selection into the accepted
        // range.
        touch(right, MotionEvent.ACTION_DOWN, 300);
        touch(right, MotionEvent.ACTION_MOVE, 200);
        touch(right, MotionEvent.ACTION_UP, 200);
        shadowOf(activity).clearNextStartedActivities(); // the picker and this screen were logged too
        activity.findViewById(R.id.next_btn).performClick();
        final Intent[] publish = new Intent[1];
        // The next start is polled because the cut does not finish at once; the lambda keeps the
        // intent it finds.
        TestHost.waitFor(() -> (publish[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(RingPublishActivity.class.getName(), publish[0].getComponent().getClassName());
        // The published file must hold the source's bytes.
        assertArrayEquals(bytes, Files.readAllBytes(((File) publish[0].getSerializableExtra("extra_data")).toPath()));

        assertFalse(activity.isFinishing()); // publish may still be cancelled
        shadowOf(activity).receiveResult(publish[0], Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
        // The cutter's result reaches the recorder, which finishes as well.
        shadowOf(record).receiveResult(cutIntent, Activity.RESULT_FIRST_USER, null);
        assertTrue(record.isFinishing());
    }

    @Test
    public void trimHandlesKeepTheirPlacesThroughLayout() throws Exception {
        File video = new File(TestHost.context().getFilesDir(), "trim.mp4");
        Files.write(video.toPath(), "local video".getBytes("UTF-8"));
        // 20000 ms is the length the handle positions and labels are measured against.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.context(), Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        RingVideoCutActivity activity = Robolectric.buildActivity(RingVideoCutActivity.class,
                new Intent().putExtra("extra_data", video.getPath())).setup().get();
        SurfaceVideoView videoView = (SurfaceVideoView) activity.findViewById(R.id.video_view);
        videoView.surfaceCreated(videoView.getHolder());
        ShadowLooper.idleMainLooper();
        View right = activity.findViewById(R.id.right_drag);
        touch(right, MotionEvent.ACTION_DOWN, 300);
        touch(right, MotionEvent.ACTION_MOVE, 250);
        touch(right, MotionEvent.ACTION_UP, 250);
        // Position right after the drag, compared with the position after layout runs again.
        int dragged = right.getLeft();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the labels' new text lays the screen out again
        assertEquals(dragged, right.getLeft());
        View left = activity.findViewById(R.id.left_drag);
        // The left handle is moved afterwards, and the right label is then expected to read 16.6s
        // for this 20000 ms video.
        touch(left, MotionEvent.ACTION_DOWN, 0);
        touch(left, MotionEvent.ACTION_MOVE, 10);
        touch(left, MotionEvent.ACTION_UP, 10);
        assertEquals("16.6s", ((TextView) activity.findViewById(R.id.right_text)).getText().toString());
    }

    @Test
    public void leavingVideoPublishBeforeItsCoverIsMadeDoesNotCrash() throws Exception {
        File video = new File(TestHost.context().getFilesDir(), "cover.mp4");
        Files.write(video.toPath(), "video".getBytes("UTF-8"));
        // Registers a 480x270 frame for this file so publish can make its cover from it.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), -1,
                Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888));
        // AsyncTasks queue on this executor and run only at runAll, so the screen can be destroyed
        // before the cover work runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RingPublishActivity.launchFromVideoRecord(host, RingVideoRecordActivity.REQUEST_CODE_PUBLISH, video, 6000);
        // The full lifecycle down to destroy runs before any background work.
        Robolectric.buildActivity(RingPublishActivity.class, started(host, RingPublishActivity.class))
                .setup().pause().stop().destroy();
        background.runAll(); // the cover arrives after the screen is gone
        // Delivers the task's completion on the main thread; the test passes if nothing throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void publishNeedsTitleTakesOneTagAndListsTheRing() throws Exception {
        File radio = new File(TestHost.context().getFilesDir(), "radio-1");
        // Starts with the AMR file header text.
        Files.write(radio.toPath(), "#!AMR\n radio".getBytes("UTF-8"));
        RingRecordActivity host = Robolectric.buildActivity(RingRecordActivity.class).setup().get();
        // Launched for a result from the recorder, the way publish follows an audio recording.
        RingPublishActivity.launchFromRadioRecord(host, RingRecordActivity.REQUEST_CODE_PUBLISH, radio, 6000);
        RingPublishActivity activity = Robolectric.buildActivity(RingPublishActivity.class,
                started(host, RingPublishActivity.class)).setup().get();
        View publish = actionBarButton(activity);

        // With no title, publish is refused with a toast and nothing is sent.
        publish.performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.title_edit)).setText("起床啦");
        ((CheckBox) activity.findViewById(R.id.tag_qichuang)).performClick();
        CheckBox heshui = (CheckBox) activity.findViewById(R.id.tag_heshui);
        // A second tag is refused: its box unchecks and a toast shows.
        heshui.performClick();
        assertFalse(heshui.isChecked());
        assertEquals("只能选一个标签", ShadowToast.getTextOfLatestToast());

        publish.performClick();
        // The dialog appears only after publishing, so it is awaited before confirm presses it.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());

        // Index 0 is expected to be the ring just published.
        List<String> mine = titles(TestHost.request(ApiRequest.getUserRecordListRequest(mUid)));
        assertEquals("起床啦", mine.get(0));
        // Tag lists are read with sex_filter F, the sex setUp gave the publisher; the ring must
        // appear under the tag chosen and not under the refused one.
        PreferenceManager.getInstance(TestHost.context()).putSharedString("sex_filter", "F");
        assertEquals(mine, titles(TestHost.request(ApiRequest.getRingTagListRequest("起床"))));
        assertTrue(titles(TestHost.request(ApiRequest.getRingTagListRequest("喝水"))).isEmpty());
    }

    private static List<String> titles(String json) {
        // Keeps the order of dataItems, so two lists can be compared with equals.
        List<String> titles = new ArrayList<String>();
        for (Ring ring : ApiResponse.getRingList(json).result.dataItems) {
            titles.add(ring.mTitle);
        }
        return titles;
    }
}
