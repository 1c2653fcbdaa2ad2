/*
 * Shared base for Robolectric tests of the people screens. Each test starts TestHost, signs users
 * in through it and seeds data by sending the app's own requests, then drives activities and waits
 * on their views. startServer must run first because it points the download folder at the fresh
 * application's external cache, and drain runs last so late replies cannot leak into the next
 * test. The login and send helpers retry once when the shared CacheManager swallowed a reply. The
 * list and start helpers give subclasses one way to open screens and to read the pull-to-refresh
 * list.
 */
package com.lannovo.alarm.people;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheConfig;
import com.lannovo.alarm.cache.Helpers;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.util.MediaUpload;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One user acts through the screens, the others through
 * the app's own requests while signed in as them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PeopleTestBase {
    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * The application Robolectric made for the current test, set in startServer; its cache folders
     * and the user info added to uploads come from it.
     */
    protected Application mApp;

    @Before
    public void startServer() throws Exception {
        // The cache folder is fixed at class load.
        new File(Constants.Path.CACHE).mkdirs();
        TestHost.start();
        // Earlier tests' late requests fail on the stopped server before this test sends equal ones.
        TestHost.idle(300);
        mApp = RuntimeEnvironment.getApplication();
        // External storage must read as mounted, or getExternalCacheDir below has no folder to
        // return.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replies are saved there; the folder fixed at class load may vanish with an earlier test.
        CacheConfig.setExternalDownloadDir(mApp.getExternalCacheDir());
    }

    /**
     * Lets the screens' last requests finish while the server still runs: CacheManager would hand
     * a late failure to an equal request of the next test.
     */
    @After
    public void drain() {
        TestHost.idle(500);
    }

    /** Signs in by the app's own registration; the nickname is the id given. */
    protected String login(String id) throws Exception {
        // Retries exactly once; a second CacheException propagates and fails the test. The
        // returned value is what callers use as the user's id, for example as extra_id.
        try {
            return TestHost.login(id);
        } catch (CacheException e) {
            // An earlier test's late request can leave the shared CacheManager a reply short.
            return TestHost.login(id);
        }
    }

    /**
     * Sends as whoever login last signed in and returns the raw reply text, which callers parse
     * with ApiResponse. Only one retry is made, and only when the exception carries no original
     * response.
     */
    protected String send(RequestInfo info) throws Exception {
        try {
            return TestHost.request(info);
        } catch (CacheException e) {
            // No reply at all: an earlier test's equal request, still listed in the shared
            // CacheManager, took this one's place; a reply with an error is a real failure.
            if (e.getOrgResponse() != null) {
                // The message names the request's URI and parameters, so the failing call shows in
                // the test report.
                throw new AssertionError(info.mUri + " " + info.mParams, e);
            }
            return TestHost.request(info);
        }
    }

    /** Uploads an image as the signed-in user, the way the profile screens do; returns its sign. */
    protected String uploadImage() throws Exception {
        // The upload goes through MediaUpload rather than send, so the user info is appended to
        // these parameters by hand; the upload is made as the user last signed in.
        Map<String, String> params = new HashMap<String, String>();
        params.put("sys", "android");
        UrlTranslatorImpl.appendUserInfo(mApp, params);
        String reply = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD, params, "image", "a.png", "", PNG);
        // Rejects an error reply before its result is read.
        Helpers.checkResponse(reply);
        return ApiResponse.getImageUploadResponse(reply).result.mResourceName;
    }

    /** Adds a photo to the signed-in user's album. */
    protected String addPhoto() throws Exception {
        // Uploads first, then adds the returned resource name as a photo. Both calls act for the
        // same signed-in user, so sign in as the photo's owner beforehand. Returns the new photo's
        // id.
        return ApiResponse.getUserPhotoAddResponse(send(ApiRequest.getUserPhotoAddRequest(uploadImage()))).result.mId;
    }

    /** An image file as a camera or gallery would leave it. */
    protected File imageFile() throws Exception {
        // The nanoTime suffix gives each call a new name, so two files made in one test do not
        // overwrite each other.
        File file = new File(mApp.getCacheDir(), "pick" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PNG);
        out.close();
        return file;
    }

    protected void waitFor(Callable<Boolean> condition) {
        TestHost.waitFor(condition);
    }

    /** Lets pending replies arrive. */
    protected void settle() {
        // Idles 300 ms, the same pause startServer uses.
        TestHost.idle(300);
    }

    /** Idles until the fragment's list shows at least n rows. */
    protected ListView waitForRows(final Activity activity, final int n) throws Exception {
        // Rows are the adapter's count minus header and footer views, so a loading footer is not
        // taken for data. The list is looked up again on every poll because it may not exist yet.
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getCount() - list(activity).getHeaderViewsCount()
                - list(activity).getFooterViewsCount() >= n);
        return list(activity);
    }

    protected ListView list(Activity activity) {
        View view = activity.findViewById(com.lannovo.alarm.R.id.list);
        // The view with id list is a PullToRefreshListView; its inner ListView carries the adapter
        // and the header and footer counts.
        return view == null ? null : ((com.handmark.pulltorefresh.library.PullToRefreshListView) view).getRefreshableView();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started last, checked to be of the class given. */
    protected Intent started(Activity from, Class<?> cls) {
        // Each call takes one entry off the shadow's queue of started intents, so a second call
        // checks the next start, not the same one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
