/*
 * Publishes a recorded ring in two steps. First the file from extra_data is uploaded on a
 * background AsyncTask. Then, on the main thread, a publish request is built from the upload's
 * names, the fragment's title and tag and the account location, and registered with CacheManager
 * with this activity as its listener. A non-cancelable LoadingDialog covers both steps, and a
 * failure at either step dismisses it and shows a toast. extra_record_type picks the title, the
 * upload MIME type and the video flag.
 */
package com.lannovo.alarm.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.cache.OnCacheListener;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.MediaUploadResponse;
import com.lannovo.alarm.ui.dialog.LoadingDialog;
import com.lannovo.alarm.ui.fragment.RingPublishFragment;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.UIHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布铃声：上传录音或视频文件，再以得到的标识发布。成功后以RESULT_FIRST_USER返回，关闭整个录制流程。
 */
public class RingPublishActivity extends BaseSinglePaneActivity implements OnCacheListener {

    /**
     * Request id given to CacheManager for the publish call; the callbacks below do not check it,
     * since this is the only request registered with this listener.
     */
    private static final int REQUEST_ID_PUBLISH = 1;

    /**
     * Value of extra_record_type; a missing extra is read as this one.
     */
    private static final int TYPE_RADIO = 1;

    private static final int TYPE_VIDEO = 2;

    private RingPublishFragment mFragment;

    private LoadingDialog mLoadingDialog;

    public static void launchFromRadioRecord(Activity activity, int requestCode, File radioFile, long durationMills) {
        launch(activity, requestCode, TYPE_RADIO, radioFile);
    }

    public static void launchFromVideoRecord(Activity activity, int requestCode, File videoFile, long durationMills) {
        launch(activity, requestCode, TYPE_VIDEO, videoFile);
    }

    /**
     * Started for a result so the caller receives RESULT_FIRST_USER after a successful publish;
     * the File travels as a Serializable extra.
     */
    private static void launch(Activity activity, int requestCode, int type, File file) {
        Intent intent = new Intent(activity, RingPublishActivity.class);
        intent.putExtra("extra_record_type", type);
        intent.putExtra("extra_data", file);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHelper().setActionBarTitle(getString(isVideo()
                ? R.string.ring_publish_video_title : R.string.ring_publish_radio_title));
        getActivityHelper().setActionBarBackButton(null);

        View publishButton = getLayoutInflater().inflate(R.layout.include_ring_publish_actionbar_right_buttons, null);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing starts only when the fragment's checks pass; a failed check leaves
                // the screen unchanged.
                if (mFragment.checkPublish()) {
                    publish();
                }
            }
        });
        getActivityHelper().setActionBarRightLayout(publishButton);
    }

    @Override
    protected Fragment onCreatePane() {
        mFragment = new RingPublishFragment();
        return mFragment;
    }

    private boolean isVideo() {
        // Any value other than TYPE_VIDEO, including a missing extra, counts as radio.
        return getIntent().getIntExtra("extra_record_type", TYPE_RADIO) == TYPE_VIDEO;
    }

    /**
     * 先上传文件（媒体上传地址），成功后发PUBLISH请求，结果在onCacheSuccess/onCacheFailed中处理。
     */
    private void publish() {
        mLoadingDialog = new LoadingDialog(this);
        // Not cancelable, so it stays up for the whole upload and publish; only onPublishFailed or
        // onCacheSuccess dismisses it.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
        final File file = (File) getIntent().getSerializableExtra("extra_data");
        // The upload does blocking file and network work in doInBackground. Its result comes back
        // to onPostExecute on the main thread, where the request is registered and the dialog is
        // handled.
        new AsyncTask<Void, Void, MediaUploadResponse>() {
            @Override
            protected MediaUploadResponse doInBackground(Void... params) {
                Map<String, String> uploadParams = new HashMap<String, String>();
                uploadParams.put("sys", "android");
                // Adds the user's details to the same parameter map that is sent with the upload.
                UrlTranslatorImpl.appendUserInfo(RingPublishActivity.this, uploadParams);
                try {
                    // The whole file is read into one byte array before sending; the MIME type
                    // follows isVideo.
                    String json = MediaUpload.doUploadFile(Constants.Url.MEDIA_UPLOAD, uploadParams, "media",
                            file.getName(), isVideo() ? "video/mp4" : "audio/amr", FileUtil.toByteArray(file));
                    Item<MediaUploadResponse> item = ApiResponse.getMediaUploadResponse(json);
                    // Success needs a parsed item whose result has a resource name; anything less,
                    // or any exception, ends in null.
                    if (item != null && item.result != null && item.result.mResourceName != null) {
                        return item.result;
                    }
                } catch (Exception e) {
                    MyLog.logE(e.toString(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(MediaUploadResponse result) {
                // Null stands for a failed upload or an unusable response; either way no publish
                // request is sent.
                if (result == null) {
                    onPublishFailed();
                    return;
                }
                Account account = Account.getInstance(RingPublishActivity.this);
                RequestInfo request = ApiRequest.getPublishRequest(result.mResourceName, result.mCoverImageName,
                        mFragment.getTitle(), isVideo(), mFragment.getRingTag(),
                        account.getLongitude(), account.getLatitude());
                // The outcome arrives later through onCacheSuccess or onCacheFailed under
                // REQUEST_ID_PUBLISH.
                CacheManager.getInstance(RingPublishActivity.this).register(REQUEST_ID_PUBLISH, request,
                        RingPublishActivity.this);
            }
        }.execute();
    }

    private void onPublishFailed() {
        mLoadingDialog.dismiss();
        UIHelper.shortToast(this, R.string.ring_publish_toast_publish_failure);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object resultData) {
        mLoadingDialog.dismiss();
        // Set before the dialog so the result is already in place when finish runs from the OK
        // button.
        setResult(RESULT_FIRST_USER);
        // Not cancelable, so OK is the way to leave after success, and it finishes with
        // RESULT_FIRST_USER.
        new AlertDialog.Builder(this)
                .setMessage(R.string.ring_publish_dialog_success1)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
        // Every publish request failure, whatever its requestId, is handled like an upload
        // failure.
        onPublishFailed();
    }

    @Override
    protected void onDestroy() {
        // Removes this listener so a publish answer arriving after destruction is not delivered to
        // the finished activity.
        CacheManager.getInstance(this).unregister(this);
        super.onDestroy();
    }
}
