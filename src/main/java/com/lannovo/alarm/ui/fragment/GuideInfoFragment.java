/*
 * Guide screen where the user picks a sex and, if logged in, sets a head image. Tapping the head
 * registers a one-shot listener on the application and opens the photo picker. A picked file goes
 * to uploadImage, which uploads it in the background and, on success, registers a save-head
 * request with the cache manager. A third-party head image on the account is loaded and uploaded
 * the same way, but without toasts. Sex is saved through a cache request when logged in, or stored
 * locally otherwise, and close ends the screen. onCacheSuccess and onCacheFailed tell the two
 * requests apart by their request ids.
 */
package com.lannovo.alarm.ui.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.cache.Helpers;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.model.ImageUploadResponse;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.ui.activity.MainActivity;
import com.lannovo.alarm.ui.activity.SelectUserHeadActivity;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.ImageUtil;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.RandomUtil;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GuideInfoFragment extends BaseFragment {

    private static final int REQUEST_CODE_SELECT_USERHEAD_PHOTO = 1;

    /**
     * Request ids passed to the cache manager and matched in onCacheSuccess and onCacheFailed.
     */
    private static final int REQUEST_ID_SETHEAD = 3;
    private static final int REQUEST_ID_SAVE_USER = 4;
    private ImageView mHeadImageView;
    private View mSetHeadRootView;

    /**
     * Set from the arguments. When true, close marks the welcome guide done and opens the main
     * screen before finishing.
     */
    private boolean mFromGuide;

    /**
     * True while an automatic upload of the third-party head is in flight. It suppresses the
     * upload-failure toast and the success toast and refresh, and is cleared after a successful
     * head save.
     */
    private boolean mIsThirdHead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag from the arguments, so the fragment must be created with an arguments
        // bundle.
        mFromGuide = getArguments().getBoolean("extra_from_guide");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_info, null);
        setupViews(inflater, view);
        return view;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        super.setupViews(inflater, view);
        mSetHeadRootView = view.findViewById(R.id.set_head_root);
        mHeadImageView = (ImageView) view.findViewById(R.id.header_iamge);
        if (getAccount().isLogin()) {
            mHeadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set on the application just before the picker opens and
                    // clears itself in onSelect, so each pick is delivered once.
                    AlarmApplication.getInstance().setOnUserHeadSelectListener(mOnUserHeadSelectListener);
                    SelectUserHeadActivity.launch(GuideInfoFragment.this, REQUEST_CODE_SELECT_USERHEAD_PHOTO);
                }
            });
            mSetHeadRootView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.space1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.space2).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.select_sex_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.set_userinfo_alert);
            // A third-party head image takes precedence over the stored resource name. If both are
            // empty, the default image in the layout stays.
            if (StringUtil.isNotEmpty(getAccount().getThirdHeadImage())) {
                ImageLoaderHelper.displayListImage(getAccount().getThirdHeadImage(), mHeadImageView, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mIsThirdHead = true;
                        // The loaded bitmap is uploaded straight away, taking the bitmap branch of
                        // uploadImage.
                        uploadImage(null, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

            } else if (StringUtil.isNotEmpty(getAccount().getHeadImageResourceName())) {
                String url = UrlHelper.getListUserHeadImageUrl(getAccount().getHeadImageResourceName());
                ImageLoaderHelper.displayListImage(url, mHeadImageView, null);
            }
        } else {
            ((TextView) view.findViewById(R.id.select_sex_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.set_userinfo_alert);
            mSetHeadRootView.setVisibility(View.GONE);
            view.findViewById(R.id.space1).setVisibility(View.GONE);
            view.findViewById(R.id.space2).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.boy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When logged in, the screen closes only after the save succeeds in
                // onCacheSuccess. Otherwise the sex is stored locally and the screen closes at once.
                if (getAccount().isLogin()) {
                    // Logged in: the screen closes only after the save succeeds in onCacheSuccess,
                    // which also stores the sex on the account.
                    saveSex("M");
                } else {
                    getAccount().setSex("M");
                    close();
                }
            }
        });
        view.findViewById(R.id.girl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAccount().isLogin()) {
                    saveSex("F");
                } else {
                    getAccount().setSex("F");
                    close();
                }
            }
        });
    }

    private void saveSex(String sex) {
        showLoadingDialog();
        RequestInfo request = ApiRequest.getSaveUserSexRequest(getAccount().getUid(), sex);
        // The sex rides along on the request so onCacheSuccess can store it without keeping
        // separate state.
        request.mObject = sex;
        getCacheManager().register(REQUEST_ID_SAVE_USER, request, this);
    }
    
    private AlarmApplication.OnUserHeadSelectListener mOnUserHeadSelectListener = new AlarmApplication.OnUserHeadSelectListener() {

        @Override
        public void onSelect(String filePath) {
            AlarmApplication.getInstance().setOnUserHeadSelectListener(null);
            File file = new File(filePath);
            // A missing file only shows a toast. No upload is attempted.
            if (file.exists()) {
                uploadImage(file, null);
            } else {
                UIHelper.shortToast(getActivity(), R.string.user_info_toast_select_photo_failure);
            }
        }
    };

    /**
     * Takes either a file or a bitmap, and the file is used whenever it is non-null. The loading
     * dialog opened in onPreExecute stays up on success until a cache callback dismisses it.
     */
    private void uploadImage(final File file, final Bitmap bitmap) {
        new AsyncTask<Void, Void, Item<ImageUploadResponse>>() {

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected void onPostExecute(Item<ImageUploadResponse> item) {
                // A null item means the read, upload or response parse failed in doInBackground.
                if (item != null && item.result != null) {
                    ImageUploadResponse imageUploadResponse = item.result;
                    // The uploaded resource name is saved as the user's head and kept on the
                    // request for onCacheSuccess.
                    RequestInfo request = ApiRequest.getSaveUserHeadRequest(getAccount().getUid(), imageUploadResponse.mResourceName);
                    request.mObject = imageUploadResponse.mResourceName;
                    getCacheManager().register(REQUEST_ID_SETHEAD, request, GuideInfoFragment.this);
                } else {
                    dismissLoadingDialog();
                    if (!mIsThirdHead) {
                        UIHelper.shortToast(getActivity(), R.string.user_info_toast_upload_failure);
                    }
                }
            }

            @Override
            protected Item<ImageUploadResponse> doInBackground(Void... params) {
                Item<ImageUploadResponse> item = null;
                Map<String, String> parames = new HashMap<String, String>();
                parames.put("sys", "android");
                // Besides "sys", the upload parameters carry the user info added by this call.
                UrlTranslatorImpl.appendUserInfo(getActivity(), parames);
                byte[] data = null;
                String fileName = null;
                try {
                    if (file != null) {
                        data = FileUtil.toByteArray(file);
                        fileName = file.getName();
                    } else {
                        data = ImageUtil.bitmap2Byte(bitmap);
                        fileName = RandomUtil.randomString();
                    }
                } catch (IOException e) {
                    // On a read failure data stays null, so the upload is skipped and null is
                    // returned.
                    MyLog.logE(e.toString(), e);
                }
                String json = null;
                if (data != null) {
                    try {
                        // The image bytes are sent in the multipart field "image". Any upload
                        // exception returns null right away.
                        json = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD, parames, "image", fileName, "", data);
                    } catch (Exception e) {
                        MyLog.logE(e.toString(), e);
                        return item;
                    }
                    try {
                        // Any response that fails the check or the parse is swallowed and leaves
                        // item null.
                        Helpers.checkResponse(json);
                        item = ApiResponse.getImageUploadResponse(json);
                    } catch (Exception e) {

                    }
                }

                return item;
            }
        }.execute();
    }

    @Override
    public void onCacheSuccess(int requestCode, RequestInfo request, Object result) {
        if (requestCode == REQUEST_ID_SETHEAD) {
            dismissLoadingDialog();
            // The account takes the new resource name before any UI update, in both the
            // picked-photo and third-party cases.
            getAccount().setHeadImageResourceName((String) request.mObject);
            if (!mIsThirdHead) {
                UIHelper.shortToast(getActivity(), R.string.user_gallery_toast_sethead_success);
                ImageLoaderHelper.displayUserHeadImage("", UrlHelper.getListUserHeadImageUrl((String) request.mObject), mHeadImageView, null);
            }
            mIsThirdHead = false;
            // Writes the new head URL to standard output.
            System.out.println("onCacheSuccess===========" + UrlHelper.getListUserHeadImageUrl((String) request.mObject));
        } else if (requestCode == REQUEST_ID_SAVE_USER) {
            dismissLoadingDialog();
            getAccount().setSex((String) request.mObject);
            close();
        }
    }

    /**
     * When opened from the guide, the "guide_welcome" flag is stored before the main screen
     * launches. In every case the host activity is finished.
     */
    private void close() {
        if (mFromGuide) {
            PreferenceManager.getInstance(getActivity()).putSharedBoolean("guide_welcome", true);
            MainActivity.launch(getActivity());
        }
        getActivity().finish();
    }

    @Override
    public void onCacheFailed(int requestCode, RequestInfo request, CacheException exception) {
        // Each failure dismisses the dialog and shows the matching toast. A failed sex save leaves
        // the screen open so the user can choose again.
        if (requestCode == REQUEST_ID_SETHEAD) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.user_gallery_toast_sethead_failure);
        } else if (requestCode == REQUEST_ID_SAVE_USER) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.user_info_toast_save_failure);
        }
    }
}
