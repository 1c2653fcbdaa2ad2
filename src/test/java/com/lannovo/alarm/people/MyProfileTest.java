/*
 * Covers the signed-in user's own profile: head image, info form, album wall and photo viewer.
 * Flows that start an activity for a result are driven by hand. A test reads the intent the caller
 * started, starts the callee with it, and passes the callee's result back with returnResult,
 * because Robolectric does not deliver results on its own. Server state is checked with direct API
 * calls, and a Me tab is kept open alongside to confirm it follows changes made on other screens.
 * Intents for the gallery viewer go through a Parcel so that only data surviving serialisation
 * reaches it.
 */
package com.lannovo.alarm.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.activity.MeActivity;
import com.lannovo.alarm.ui.activity.SelectHobbyActivity;
import com.lannovo.alarm.ui.activity.SelectPhotoActivity;
import com.lannovo.alarm.ui.activity.GuideInfoActivity;
import com.lannovo.alarm.ui.activity.SelectUserHeadActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.ui.activity.UserInfoActivity;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** My own profile: info, head image, album and photo viewer. */
public class MyProfileTest extends PeopleTestBase {

    /**
     * Reads the user as the server stores it, independently of the account cached in the app.
     */
    private User serverUser(String uid) throws Exception {
        return ApiResponse.getUser(send(ApiRequest.getUserInfoRequest(uid))).result;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers a chooser's gallery pick with the file given, as a gallery app would. */
    private void pickFromGallery(Activity chooser, File file) {
        chooser.findViewById(R.id.gallery_btn).performClick();
        // The gallery button must start an ACTION_PICK for a result. The test answers it with a
        // file Uri as the data, and the chooser is expected to finish straight away.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(chooser.isFinishing());
    }

    /** Hands a finished activity's result back to the one that started it. */
    private void returnResult(Activity caller, Intent request, Activity callee) {
        // The callee must already have set its result, since the code and intent are read from its
        // shadow.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private void tap(View view, long later) {
        // Events are stamped `later` ms ahead of now, so taps can be spaced in time; UP comes 20
        // ms after DOWN. For example, taps at 0 and 100 fall close enough to count as a double
        // tap, while one at 1000 stands alone.
        long t = SystemClock.uptimeMillis() + later;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private float matrixScale(View image) {
        // getValues fills the 3x3 matrix as 9 floats, and MSCALE_X holds the horizontal scale.
        float[] values = new float[9];
        ((android.widget.ImageView) image).getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void headImageChangesFromTheMeTab() throws Exception {
        String me = login("alice");
        MeActivity activity = start(MeActivity.class, new Intent());
        activity.findViewById(R.id.head_image).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Tapping the head image must start SelectUserHeadActivity for a result, and its intent is
        // reused to start that screen.
        assertEquals(SelectUserHeadActivity.class.getName(), request.getComponent().getClassName());
        pickFromGallery(start(SelectUserHeadActivity.class, request), imageFile());
        // The upload is asynchronous. Once it is done, the cached account's resource name must
        // match the one the server returns.
        waitFor(() -> Account.getInstance(mApp).getHeadImageResourceName() != null);
        assertEquals(Account.getInstance(mApp).getHeadImageResourceName(), serverUser(me).mHeadImageName);
        assertEquals("头像设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headImageChangesFromTheOwnProfileAndTheGuide() throws Exception {
        final String me = login("alice");
        TaUserInfoActivity profile = start(TaUserInfoActivity.class, new Intent().putExtra("extra_id", me));
        waitFor(() -> profile.findViewById(R.id.head_image) != null);
        // Lets the profile finish loading before the head image is tapped.
        settle();
        profile.findViewById(R.id.head_image).performClick();
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        pickFromGallery(start(SelectUserHeadActivity.class, request), imageFile());
        waitFor(() -> serverUser(me).mHeadImageName != null);
        // The first name is kept so the second upload, from the guide, can be detected as a
        // change.
        final String first = serverUser(me).mHeadImageName;

        GuideInfoActivity guide = start(GuideInfoActivity.class, new Intent());
        guide.findViewById(R.id.header_iamge).performClick();
        request = shadowOf(guide).getNextStartedActivityForResult().intent;
        pickFromGallery(start(SelectUserHeadActivity.class, request), imageFile());
        waitFor(() -> !first.equals(serverUser(me).mHeadImageName));
        // After the guide's upload, the server and the cached account must agree on the new name.
        assertEquals(serverUser(me).mHeadImageName, Account.getInstance(mApp).getHeadImageResourceName());
    }

    @Test
    public void editInfoSavesAndTheMeTabFollows() throws Exception {
        // bob registers first so that his nickname is already taken when alice tries it.
        login("bob");
        String me = login("alice");
        MeActivity meTab = start(MeActivity.class, new Intent());
        UserInfoActivity activity = start(UserInfoActivity.class, new Intent());
        // Nothing changed yet: back closes without asking, also for a user without a sign.
        activity.onBackPressed();
        // With nothing edited, back finishes at once, even when the user has no sign set.
        assertTrue(activity.isFinishing());

        // A refused nickname is still unsaved: back asks.
        activity = start(UserInfoActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.nickname_edit)).setText("bob");
        ((ViewGroup) activity.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        // Save is the first child of the action bar's right container. Saving a taken nickname
        // shows this toast.
        waitFor(() -> "昵称已被占用".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        // A refused save leaves the edits unsaved, so back asks instead of finishing.
        assertFalse(activity.isFinishing());

        activity = start(UserInfoActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.sign_edit)).setText("早起的鸟儿");
        activity.findViewById(R.id.xingzuo_txt).performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ((NumberPicker) popup.getContentView().findViewById(R.id.number_picker)).setValue(4);
        popup.getContentView().findViewById(R.id.btn_save).performClick();
        assertEquals("狮子座", text(activity, R.id.xingzuo_txt));

        activity.findViewById(R.id.hobby_txt).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectHobbyActivity hobbies = start(SelectHobbyActivity.class, request);
        // Waits for at least 10 hobby rows, so there are enough to tap six different ones.
        ListView list = waitForRows(hobbies, 10);
        // The sixth tap goes over the limit and brings up the limit toast, so five hobbies stay
        // selected.
        for (int i = 0; i < 6; i++) {
            list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(R.id.text).performClick();
        }
        assertEquals("最多选择5个爱好", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) hobbies.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        returnResult(activity, request, hobbies);
        // The hobby text lists the chosen hobbies separated by spaces, here five of them.
        assertEquals(5, text(activity, R.id.hobby_txt).split(" ").length);

        // Unsaved changes ask before leaving.
        activity.onBackPressed();
        // The newest dialog is the unsaved-changes prompt, and the activity stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // A nickname in use is refused with its own message.
        ((EditText) activity.findViewById(R.id.nickname_edit)).setText("bob");
        ((ViewGroup) activity.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        waitFor(() -> "昵称已被占用".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.nickname_edit)).setText("早起哥");
        ((ViewGroup) activity.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        final UserInfoActivity saving = activity;
        // A successful save finishes the activity, and only then are the server values checked.
        waitFor(saving::isFinishing);
        User user = serverUser(me);
        assertEquals("早起哥", user.mNickName);
        assertEquals("早起的鸟儿", user.mSign);
        // This is picker value 4, stored as 5.
        assertEquals(5, user.mHoroscope);
        assertEquals(text(activity, R.id.hobby_txt), user.mHobby);
        // The Me tab was started before the edits and shows them without being restarted.
        assertEquals("早起哥", text(meTab, R.id.nick_txt));
        assertEquals("早起的鸟儿", text(meTab, R.id.sign_txt));
    }

    @Test
    public void albumAddsAPhotoAndTheMeTabFollows() throws Exception {
        String me = login("alice");
        final MeActivity meTab = start(MeActivity.class, new Intent());
        final UserInfoActivity activity = start(UserInfoActivity.class, new Intent());
        final ViewGroup wall = (ViewGroup) activity.findViewById(R.id.photo_root);
        // The wall holds one child per photo plus an add tile after them, so with no photos it
        // holds only the tile.
        waitFor(() -> wall.getChildCount() == 1);
        wall.getChildAt(0).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectPhotoActivity chooser = start(SelectPhotoActivity.class, request);
        pickFromGallery(chooser, imageFile());
        returnResult(activity, request, chooser);
        waitFor(() -> wall.getChildCount() == 2);
        // The server now has exactly the one photo that was picked.
        assertEquals(1, ApiResponse.getUserPhotoList(send(ApiRequest.getUserPhotoListRequest(me))).result.size());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The Me tab's gallery count follows once the album is closed.
        waitFor(() -> "相册(1)".equals(text(meTab, R.id.gallery_count_txt)));
    }

    @Test
    public void albumListsPhotosInTheOrderAddedAndTheMeStripNewestFirst() throws Exception {
        login("alice");
        String older = addPhoto();
        String newer = addPhoto();
        UserInfoActivity album = start(UserInfoActivity.class, new Intent());
        final ViewGroup wall = (ViewGroup) album.findViewById(R.id.photo_root);
        // Three children: the two photos plus the add tile.
        waitFor(() -> wall.getChildCount() == 3);
        ((ViewGroup) wall.getChildAt(0)).getChildAt(0).performClick();
        List<UserPhoto> shown = (List<UserPhoto>) started(album, UserGalleryActivity.class).getSerializableExtra("extra_data");
        // The album wall passes photos oldest first, so the first item is the older one.
        assertEquals(older, shown.get(0).mId);

        final MeActivity meTab = start(MeActivity.class, new Intent());
        waitFor(() -> "相册(2)".equals(text(meTab, R.id.gallery_count_txt)));
        // The strip's first image opens the viewer with the newest photo first, the reverse of the
        // wall.
        meTab.findViewById(R.id.photo_pager).findViewById(R.id.image1).performClick();
        shown = (List<UserPhoto>) started(meTab, UserGalleryActivity.class).getSerializableExtra("extra_data");
        assertEquals(newer, shown.get(0).mId);
    }

    @Test
    public void albumAddAfterAGalleryDeleteKeepsTheDeletion() throws Exception {
        login("alice");
        addPhoto();
        addPhoto();
        final MeActivity meTab = start(MeActivity.class, new Intent());
        final UserInfoActivity activity = start(UserInfoActivity.class, new Intent());
        final ViewGroup wall = (ViewGroup) activity.findViewById(R.id.photo_root);
        waitFor(() -> wall.getChildCount() == 3);
        ((ViewGroup) wall.getChildAt(0)).getChildAt(0).performClick();
        // Through a parcel, as between real activities.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; otherwise createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        UserGalleryActivity gallery = start(UserGalleryActivity.class, Intent.CREATOR.createFromParcel(parcel));
        ((ViewGroup) gallery.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        // The title shows the position and count, so 1/1 means one of the two photos is left.
        waitFor(() -> "相册(1/1)".equals(((TextView) gallery.findViewById(R.id.actionbar_title)).getText().toString()));
        gallery.onBackPressed();
        // Closing the viewer reports the deletion, and the wall drops to one photo plus the tile.
        waitFor(() -> wall.getChildCount() == 2);

        // After the deletion, child 1 is the add tile.
        wall.getChildAt(1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectPhotoActivity chooser = start(SelectPhotoActivity.class, request);
        pickFromGallery(chooser, imageFile());
        returnResult(activity, request, chooser);
        waitFor(() -> wall.getChildCount() > 2);
        // The test waits for any growth, then requires exactly 3. A deleted photo coming back
        // along with the new one would give 4.
        assertEquals(3, wall.getChildCount());
        activity.onBackPressed();
        settle();
        // 2 photos - 1 deleted + 1 added gives 2, so the deletion still holds after the add.
        assertEquals("相册(2)", text(meTab, R.id.gallery_count_txt));
    }

    /** The own-gallery viewer's intent at the given photo, through a parcel, as between real activities. */
    private Intent viewerIntent(String me, int position) throws Exception {
        // The photo list is fetched from the server and passed in the order it returns.
        List<UserPhoto> photos = ApiResponse.getUserPhotoList(send(ApiRequest.getUserPhotoListRequest(me))).result;
        // The last extra marks the viewer as showing the signed-in user's own gallery.
        Intent intent = new Intent().putExtra("extra_position", position).putExtra("extra_data", (java.io.Serializable) photos)
                .putExtra("extra_current_user_gallery", true);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void viewerKeepsADeletionAcrossRecreation() throws Exception {
        String me = login("alice");
        addPhoto();
        addPhoto();
        final MeActivity meTab = start(MeActivity.class, new Intent());
        waitFor(() -> "相册(2)".equals(text(meTab, R.id.gallery_count_txt)));
        ActivityController<UserGalleryActivity> controller =
                Robolectric.buildActivity(UserGalleryActivity.class, viewerIntent(me, 1)).setup();
        final UserGalleryActivity gallery = controller.get();
        ((ViewGroup) gallery.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        waitFor(() -> "相册(1/1)".equals(text(gallery, R.id.actionbar_title)));

        // Turned, the viewer still shows what is left and reports the deletion on close.
        controller.recreate();
        // The recreated viewer still holds only the remaining photo.
        assertEquals("相册(1/1)", text(controller.get(), R.id.actionbar_title));
        controller.get().onBackPressed();
        // The deletion is reported when the recreated viewer closes, and the Me tab count drops
        // from 2 to 1.
        waitFor(() -> "相册(1)".equals(text(meTab, R.id.gallery_count_txt)));
    }

    @Test
    public void viewerSwipesTitlesDeletesAndReportsOnClose() throws Exception {
        String me = login("alice");
        addPhoto();
        addPhoto();
        final MeActivity meTab = start(MeActivity.class, new Intent());
        waitFor(() -> "相册(2)".equals(text(meTab, R.id.gallery_count_txt)));
        UserGalleryActivity gallery = start(UserGalleryActivity.class, viewerIntent(me, 0));
        TextView title = (TextView) gallery.findViewById(R.id.actionbar_title);
        // The title is the one-based position over the count, so position 0 of 2 shows 1/2.
        assertEquals("相册(1/2)", title.getText().toString());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.gallery);
        pager.setCurrentItem(1);
        // Changing the page updates the title.
        assertEquals("相册(2/2)", title.getText().toString());

        ((ViewGroup) gallery.findViewById(R.id.actionbar_custom_rightbutton_container)).getChildAt(0).performClick();
        waitFor(() -> "相册(1/1)".equals(title.getText().toString()));
        // The delete has reached the server.
        assertEquals(1, ApiResponse.getUserPhotoList(send(ApiRequest.getUserPhotoListRequest(me))).result.size());

        // A double tap zooms; a single tap closes the viewer and reports the deletion.
        View image = pager.getChildAt(0).findViewById(R.id.image);
        // The scale the image has when fitted to the view, used as the baseline for the zoom.
        float fitted = matrixScale(image);
        tap(image, 0);
        tap(image, 100);
        // A double tap doubles the fitted scale, within 0.01.
        assertEquals(2 * fitted, matrixScale(image), 0.01f);
        tap(image, 1000);
        // Runs the main looper forward one second so the single tap takes effect before finishing
        // is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(gallery.isFinishing());
        waitFor(() -> "相册(1)".equals(text(meTab, R.id.gallery_count_txt)));
    }

    @Test
    public void viewerStopsLoadingWhenAPhotoCannotBeFetched() throws Exception {
        login("alice");
        // A photo whose resource name cannot be fetched.
        UserPhoto lost = new UserPhoto();
        lost.mImageResourceName = "lost";
        UserGalleryActivity gallery = start(UserGalleryActivity.class, new Intent().putExtra("extra_position", 0)
                .putExtra("extra_data", new java.util.ArrayList<UserPhoto>(java.util.Arrays.asList(lost))));
        final View page = ((ViewGroup) gallery.findViewById(R.id.gallery)).getChildAt(0);
        // The loading indicator is hidden even when the fetch fails, and the image view stays
        // visible.
        waitFor(() -> page.findViewById(R.id.fullscreen_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.image).getVisibility());
    }
}
