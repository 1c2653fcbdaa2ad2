package com.lannovo.alarm.people;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.Helpers;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.server.Server;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.PreferenceManager;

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
 * Runs the replacement server in-process. One user acts through the screens, the others through
 * the app's own requests while signed in as them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PeopleTestBase {
    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    protected Server mServer;
    protected Application mApp;

    @Before
    public void startServer() {
        mServer = Server.start(0);
        mApp = RuntimeEnvironment.getApplication();
        PreferenceManager.getInstance(mApp).putSharedString("key_server_host", "http://127.0.0.1:" + mServer.port());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Signs in as BaseLoginFragment does after a QQ sign-in; returns the user id. */
    protected String login(String thirdId, String nick) throws Exception {
        AccountInfo info = new AccountInfo();
        info.mUid = thirdId;
        info.mToken = "token-" + thirdId;
        info.mNickName = nick;
        info.mLoginType = Account.LOGIN_TYPE_QZONE;
        info.mExpired = System.currentTimeMillis() + 3600000;
        Item<RegisterResponse> item = ApiResponse.getRegisterResponse(send(ApiRequest.getRegistryRequest(info)));
        Account.getInstance(mApp).login(info, item.result, item.ext.mUserMap.get(item.result.mUserId));
        return item.result.mUserId;
    }

    /** Sends a request through the app's CacheManager and waits for the reply. */
    protected String send(RequestInfo info) throws Exception {
        final Object[] out = new Object[1];
        CacheManager.getInstance(mApp).register(77, info, new OnCacheListener() {
            @Override
            public void onCacheSuccess(int id, RequestInfo request, Object result) {
                out[0] = result;
            }

            @Override
            public void onCacheFailed(int id, RequestInfo request, CacheException e) {
                out[0] = e;
            }
        });
        waitFor(() -> out[0] != null);
        if (out[0] instanceof CacheException) {
            throw (CacheException) out[0];
        }
        return (String) out[0];
    }

    /** Uploads an image as the signed-in user, the way the profile screens do; returns its sign. */
    protected String uploadImage() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sys", "android");
        UrlTranslatorImpl.appendUserInfo(mApp, params);
        String reply = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD, params, "image", "a.png", "", PNG);
        Helpers.checkResponse(reply);
        return ApiResponse.getImageUploadResponse(reply).result.mResourceName;
    }

    /** Adds a photo to the signed-in user's album. */
    protected String addPhoto() throws Exception {
        return ApiResponse.getUserPhotoAddResponse(send(ApiRequest.getUserPhotoAddRequest(uploadImage()))).result.mId;
    }

    /** An image file as a camera or gallery would leave it. */
    protected File imageFile() throws Exception {
        File file = new File(mApp.getCacheDir(), "pick" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PNG);
        out.close();
        return file;
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets pending replies arrive. */
    protected void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Idles until the fragment's list shows at least n rows. */
    protected ListView waitForRows(final Activity activity, final int n) throws Exception {
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getCount() - list(activity).getHeaderViewsCount()
                - list(activity).getFooterViewsCount() >= n);
        return list(activity);
    }

    protected ListView list(Activity activity) {
        View view = activity.findViewById(com.lannovo.alarm.R.id.list);
        return view == null ? null : (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView) view).getRefreshableView();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started last, checked to be of the class given. */
    protected Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
