/*
 * Edits the signed-in user's profile (nickname, sign, birth year, horoscope and hobbies) and shows
 * a wall of up to eight photos. setupData fills the fields from the account's User and requests
 * the photo list through the cache manager. Results come back to onCacheSuccess or onCacheFailed,
 * keyed by request id. Picking a photo runs a background upload whose result is then registered as
 * a photo-add request. saveUser writes the edited fields into mUser before registering a save
 * request, and restores them if the save fails. A local receiver, live from onCreate to onDestroy,
 * redraws the wall when a changed list is broadcast, and close() broadcasts this screen's own
 * changes before finishing the activity.
 */
package com.lannovo.alarm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovo.alarm.Account;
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
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.model.UserPhotoAddResponse;
import com.lannovo.alarm.model.UserPhotoItemList;
import com.lannovo.alarm.ui.activity.SelectHobbyActivity;
import com.lannovo.alarm.ui.activity.SelectPhotoActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.ui.popwindow.SelectAgePopupWindow;
import com.lannovo.alarm.ui.popwindow.SelectXingzuoPopupWindow;
import com.lannovo.alarm.ui.view.FlowLayout;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.GlobalUtil;
import com.lannovo.alarm.util.ImageLoaderHelper;
import com.lannovo.alarm.util.MediaUpload;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.StringUtil;
import com.lannovo.alarm.util.UIHelper;
import com.lannovo.alarm.util.UrlHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoFragment extends BaseFragment {

    /**
     * Codes passed to the photo and hobby pickers and matched again in onActivityResult.
     */
    private final static int REQUEST_CODE_SELECT_PHOTO = 1;
    private final static int REQUEST_CODE_SELECT_HOBBY = 2;

    /**
     * Ids for requests registered with the cache manager. Both cache callbacks branch on them and
     * hand any other id to the base class.
     */
    private final static int REQUEST_ID_PHOTO_LIST = 1;
    private final static int REQUEST_ID_PHOTO_ADD_PHOTO = 2;
    private final static int REQUEST_ID_SAVE_USER = 3;

    private TextView mAgeTextView;

    private EditText mNickEdit;
    private TextView mSexTextView;
    private TextView mHobbyTextView;
    private TextView mXingzuoTextView;
    private EditText mSignEdit;

    private FlowLayout mPhotoRootView;
    /**
     * Side length in pixels of each square photo tile, computed in setupViews.
     */
    private int mPhotoItemWidth;
    /**
     * Null until the list request succeeds or a photo is added; the receiver also replaces it
     * wholesale.
     */
    private List<UserPhoto> mUserPhotoList;
    private User mUser;

    /**
     * Set after a successful photo add, so close() broadcasts the grown list.
     */
    private boolean mPhotoListChanged = false;
    /**
     * Set only after a successful save; close() then broadcasts the user-info action.
     */
    private boolean mUserInfoChanged = false;
    /**
     * Set when the age or horoscope popup picks a new value, because those fields have no editable
     * text to compare. It is cleared after a successful save, and isUserNotSave ORs it with the
     * text comparisons.
     */
    private boolean mUserInfoChangeNotSave = false;
    /**
     * Snapshot of nickname, sign and hobby taken in saveUser before they are overwritten, so a
     * failed save can restore them.
     */
    private String[] mPreviousUserFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The popups and saveUser edit this object directly.
        mUser = getAccount().getUser();

        IntentFilter filter = new IntentFilter();
        filter.addAction("cxwx.action.USER_PHOTO_CHANGE");
        // Registered here and unregistered in onDestroy, so it stays active while a gallery opened
        // from this screen is in front.
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_info, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, final View rootView) {
        mPhotoRootView = (FlowLayout) rootView.findViewById(R.id.photo_root);
        mNickEdit = (EditText) rootView.findViewById(R.id.nickname_edit);
        mSexTextView = (TextView) rootView.findViewById(R.id.sex_txt);
        mSexTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sex is display-only; tapping it just shows a toast.
                UIHelper.shortToast(v.getContext(), R.string.toast_sex_not_modify);
            }
        });

        mAgeTextView = (TextView) rootView.findViewById(R.id.age_txt);
        mAgeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectAgePopupWindow selectAge = new SelectAgePopupWindow(getActivity());
                selectAge.setOnSaveListener(new SelectAgePopupWindow.OnSaveListener() {

                    @Override
                    public void onSave(int value, String valueText) {
                        int oldValue = mUser.mBirthYear;
                        mUser.mBirthYear = value;
                        // Only a real change marks the profile as unsaved; picking the same year
                        // leaves the flag alone.
                        if (oldValue != mUser.mBirthYear) {
                            mUserInfoChangeNotSave = true;
                        }
                        setUserAge();
                    }
                });
                selectAge.setValue(mUser.mBirthYear);
                selectAge.showFullscreen(rootView);
            }
        });

        mXingzuoTextView = (TextView) rootView.findViewById(R.id.xingzuo_txt);
        mXingzuoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectXingzuoPopupWindow selectXingzuo = new SelectXingzuoPopupWindow(getActivity());
                selectXingzuo.setOnSaveListener(new SelectXingzuoPopupWindow.OnSaveListener() {

                    @Override
                    public void onSave(int index, String valueText) {
                        int oldValue = mUser.mHoroscope;
                        // popup index is 0-based, horoscope value is 1-based
                        mUser.mHoroscope = index + 1;
                        if (oldValue != mUser.mHoroscope) {
                            mUserInfoChangeNotSave = true;
                        }
                        setUserXingzuo();
                    }
                });
                // Converts the stored value back to the popup's index before showing the popup.
                selectXingzuo.setValue(mUser.mHoroscope - 1);
                selectXingzuo.showFullscreen(rootView);
            }
        });

        mSignEdit = (EditText) rootView.findViewById(R.id.sign_edit);

        mHobbyTextView = (TextView) rootView.findViewById(R.id.hobby_txt);
        mHobbyTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The hobbies currently shown, split on spaces, are handed to the picker as its
                // starting selection.
                SelectHobbyActivity.launch(UserInfoFragment.this, REQUEST_CODE_SELECT_HOBBY, StringUtil.split(mHobbyTextView.getText().toString(), " "));
            }
        });

        // Worked example: with a 1080 px screen and a 20 px space, width = 1040 and each tile is
        // (1040 - 60) / 4 = 245 px, leaving three gaps between four tiles.
        int width = DeviceUtil.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.user_info_photo_space) * 2;
        int space = getActivity().getResources().getDimensionPixelSize(R.dimen.user_info_photo_space);
        // four photos per row
        mPhotoItemWidth = (width - space * 3) / 4;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that setUserInfo writes to already exist.
        setupData(false);
    }

    @Override
    protected void setupData(boolean isRefresh) {
        super.setupData(isRefresh);
        // The photo list arrives asynchronously in a cache callback, while the profile fields are
        // filled right away from mUser.
        getCacheManager().register(REQUEST_ID_PHOTO_LIST,
                ApiRequest.getUserPhotoListRequest(Account.getInstance(getActivity()).getUid()),
                this);
        setUserInfo();
    }

    private void setUserInfo() {
        mNickEdit.setText(mUser.mNickName);
        setUserSex();
        setUserAge();
        setUserXingzuo();
        mSignEdit.setText(mUser.mSign);
        // An empty or whitespace-only hobby shows a placeholder string. The colour check below,
        // saveUser and isUserNotSave all recognise that same literal.
        if (StringUtil.isEmptyOrWhitespace(mUser.mHobby)) {
            mHobbyTextView.setText("未添加");
        } else {
            mHobbyTextView.setText(mUser.mHobby);
        }

        // Placeholder text is drawn grey and real values darker.
        if (mHobbyTextView.getText().toString().equals("未添加")) {
            mHobbyTextView.setTextColor(0xFF8F8F8F);
        } else {
            mHobbyTextView.setTextColor(0xFF4A4A4A);
        }
    }

    private void setUserAge() {
        // GlobalUtil.getAge decides the text; the grey colour applies when it returns the unknown
        // placeholder.
        mAgeTextView.setText(GlobalUtil.getAge(mUser.mBirthYear));
        if (mAgeTextView.getText().toString().equals("未知")) {
            mAgeTextView.setTextColor(0xFF8F8F8F);
        } else {
            mAgeTextView.setTextColor(0xFF4A4A4A);
        }

    }

    private void setUserXingzuo() {
        mXingzuoTextView.setText(GlobalUtil.getUserXingzuoText(mUser.mHoroscope));
        // Puts the horoscope icon on the left and the arrow on the right; 0 leaves the top and
        // bottom without a drawable.
        int res = GlobalUtil.getUserXingzuoResId(mUser.mHoroscope);
        mXingzuoTextView.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.ic_me_arrow_right, 0);

        if (mXingzuoTextView.getText().toString().equals("未添加")) {
            mXingzuoTextView.setTextColor(0xFF8F8F8F);
        } else {
            mXingzuoTextView.setTextColor(0xFF4A4A4A);
        }
    }

    private void setUserSex() {
        // Any user for whom isBoy is false is shown with the female text and icon.
        if (mUser.isBoy()) {
            mSexTextView.setText("男");
            mSexTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
        } else {
            mSexTextView.setText("女");
            mSexTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        if (requestId == REQUEST_ID_PHOTO_LIST) {
            // Replaces the list entirely with the server's list, then redraws the wall.
            UserPhotoItemList<UserPhoto> userPhotoItem = ApiResponse.getUserPhotoList((String) response);
            mUserPhotoList = userPhotoItem.result;
            setUserPhoto(mUserPhotoList);
        } else if (requestId == REQUEST_ID_PHOTO_ADD_PHOTO) {
            dismissLoadingDialog();

            Item<UserPhotoAddResponse> resResponse = ApiResponse.getUserPhotoAddResponse((String) response);
            // A missing body or result counts as an upload failure even though the request itself
            // succeeded.
            if (resResponse == null || resResponse.result == null) {
                UIHelper.shortToast(getActivity(), R.string.user_info_toast_upload_failure);
            } else {
                // Builds the local entry from the add response, so the wall updates without
                // fetching the list again.
                UserPhoto photo = new UserPhoto();
                photo.mId = resResponse.result.mId;
                photo.mImageResourceName = resResponse.result.mResourceName;
                photo.mUserId = resResponse.result.mUserId;
                if (mUserPhotoList == null) {
                    mUserPhotoList = new ArrayList<UserPhoto>();
                }
                mUserPhotoList.add(photo);
                setUserPhoto(mUserPhotoList);
                // Ensures close() broadcasts the grown list.
                mPhotoListChanged = true;
            }
        } else if (requestId == REQUEST_ID_SAVE_USER) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.user_info_toast_save_success);
            // Persists into the account only after the server accepted the save. close() then
            // broadcasts the info change and finishes.
            getAccount().saveUserInfo(mUser);
            mUserInfoChanged = true;
            mUserInfoChangeNotSave = false;
            close();
        } else {
            super.onCacheSuccess(requestId, requestInfo, response);
        }
    }

    private void setUserPhoto(final List<UserPhoto> list) {
        // Rebuilds the wall from scratch on each call, so repeated calls do not stack tiles.
        mPhotoRootView.removeAllViews();

        if (list != null) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag holds the tile's list index, set in the loop below, so the gallery
                    // opens on the tapped photo.
                    Integer index = (Integer) v.getTag();
                    // Hands this same list to the gallery. When the gallery closes after changes
                    // it broadcasts a list that mReceiver applies here.
                    UserGalleryActivity.launch(getActivity(), index, list, true);
                }
            };

            // at most 8 photos are shown
            for (int i = 0; i < list.size() && i < 8; i++) {
                FrameLayout rootView = new FrameLayout(getActivity());
                ImageView imageView = newPhotoImageView();
                imageView.setOnClickListener(listener);
                imageView.setTag(i);
                rootView.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                mPhotoRootView.addView(rootView, new FlowLayout.LayoutParams(mPhotoItemWidth, mPhotoItemWidth));
                ImageLoaderHelper.displayListImage(UrlHelper.getListUserPhotoImageUrl(list.get(i).mImageResourceName), imageView, null);
            }
        }

        // The add tile is appended only when there are fewer than eight photos, so the wall never
        // exceeds eight tiles. For example, 5 photos plus the add tile make 6, while 8 photos
        // leave no add tile.
        if (list == null || list.size() < 8) {
            appendAddPhotoImageView();
        }
    }

    private void appendAddPhotoImageView() {
        ImageView addImageView = newPhotoImageView();
        // FIT_XY replaces the CENTER_CROP set by newPhotoImageView, so the add button fills its
        // tile.
        addImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addImageView.setImageResource(R.drawable.btn_user_info_photo_add);
        mPhotoRootView.addView(addImageView, new FlowLayout.LayoutParams(mPhotoItemWidth, mPhotoItemWidth));
        addImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectPhotoActivity.launch(UserInfoFragment.this, REQUEST_CODE_SELECT_PHOTO);
            }
        });
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        if (requestId == REQUEST_ID_PHOTO_LIST) {
            // If the list cannot be loaded, the wall still offers the add tile, so uploads stay
            // possible.
            appendAddPhotoImageView();
        } else if (requestId == REQUEST_ID_PHOTO_ADD_PHOTO) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.user_info_toast_upload_failure);
        } else if (requestId == REQUEST_ID_SAVE_USER) {
            dismissLoadingDialog();
            // Undoes the values saveUser wrote into mUser before sending, so the object matches
            // its state before the save.
            mUser.mNickName = mPreviousUserFields[0];
            mUser.mSign = mPreviousUserFields[1];
            mUser.mHobby = mPreviousUserFields[2];
            // A nickname-taken error code gets its own message; any other failure shows the
            // generic save-failure toast.
            if (StringUtil.equals(error.getErr(), "err.input.nickUsed")) {
                UIHelper.shortToast(getActivity(), "昵称已被占用");
            } else {
                UIHelper.shortToast(getActivity(), R.string.user_info_toast_save_failure);
            }
        } else {
            super.onCacheFailed(requestId, requestInfo, error);
        }
    }

    private ImageView newPhotoImageView() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
            // Only a successful pick carrying a "data" extra goes on; a blank path is silently
            // ignored.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
                String filePath = data.getStringExtra("data");
                if (StringUtil.isEmptyOrWhitespace(filePath)) {
                    return;
                }

                // Skips the upload when the fragment is detached, since the upload uses the
                // activity and the cache manager.
                if (!isDetached()) {
                    File file = new File(filePath);
                    // A path to a file that no longer exists gets a toast instead of an upload.
                    if (file.exists()) {
                        uploadImage(file);
                    } else {
                        UIHelper.shortToast(getActivity(), R.string.user_info_toast_select_photo_failure);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_SELECT_HOBBY) {
            if (resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
                String[] hobbyArray = data.getStringArrayExtra("data");
                if (hobbyArray != null) {
                    // Only the text view changes here. mUser.mHobby is written in saveUser, and
                    // isUserNotSave detects the difference by comparing this text.
                    mHobbyTextView.setText(StringUtil.join(hobbyArray, " "));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadImage(final File file) {
        // Shows the loading dialog, then reads and uploads the file on a background thread. On the
        // main thread it either registers the photo-add request or dismisses the dialog with a
        // failure toast. On the add path the dialog stays up until the add request's cache
        // callback dismisses it.
        new AsyncTask<Void, Void, Item<ImageUploadResponse>>() {

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected void onPostExecute(Item<ImageUploadResponse> item) {
                if (item != null && item.result != null) {
                    ImageUploadResponse response = item.result;
                    RequestInfo requestInfo = ApiRequest.getUserPhotoAddRequest(response.mResourceName);
                    requestInfo.mObject = response.mResourceName;
                    getCacheManager().register(REQUEST_ID_PHOTO_ADD_PHOTO, requestInfo, UserInfoFragment.this);
                } else {
                    dismissLoadingDialog();
                    UIHelper.shortToast(getActivity(), R.string.user_info_toast_upload_failure);
                }
            }

            @Override
            protected Item<ImageUploadResponse> doInBackground(Void... params) {
                Map<String, String> uploadParams = new HashMap<String, String>();
                // The upload form carries a platform marker plus the user fields appended by
                // UrlTranslatorImpl.
                uploadParams.put("sys", "android");
                UrlTranslatorImpl.appendUserInfo(getActivity(), uploadParams);
                byte[] data = null;

                try {
                    // An unreadable file leaves data null, so the task returns null and
                    // onPostExecute reports an upload failure.
                    data = FileUtil.toByteArray(file);
                } catch (IOException e) {
                    MyLog.logE(e.toString(), e);
                }

                if (data != null) {
                    String response = null;
                    try {
                        response = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD, uploadParams, "image", file.getName(), "", data);
                    } catch (Exception e) {
                        MyLog.logE(e.toString(), e);
                        return null;
                    }

                    try {
                        // checkResponse failures and parse errors both become null instead of
                        // escaping the background thread.
                        Helpers.checkResponse(response);
                        return ApiResponse.getImageUploadResponse(response);
                    } catch (Exception e) {
                        return null;
                    }
                }

                return null;
            }
        }.execute();
    }

    public void close() {
        // Each broadcast is sent only if its flag is set, so closing without changes just finishes
        // the activity.
        if (mPhotoListChanged) {
            Intent intent = new Intent("cxwx.action.USER_PHOTO_CHANGE");
            intent.putExtra("data", (Serializable) mUserPhotoList);
            getLocalBroadcastManager().sendBroadcast(intent);
        }

        if (mUserInfoChanged) {
            getLocalBroadcastManager().sendBroadcast(new Intent("cxwx.action.USER_INFO_CHANGE"));
        }
        getActivity().finish();
    }

    public void saveUser() {
        // The nickname is stripped, then length-checked: 1 character is rejected, 11 is rejected,
        // and 2 to 10 are accepted.
        String nikeName = StringUtil.strip(mNickEdit.getText().toString());
        if (nikeName.length() < 2) {
            UIHelper.shortToast(getActivity(), "昵称不能少于2个汉字");
        } else if (nikeName.length() > 10) {
            UIHelper.shortToast(getActivity(), "昵称不能多于10个汉字");
        } else {
            // Snapshot taken before overwriting, so onCacheFailed can restore these fields.
            mPreviousUserFields = new String[]{mUser.mNickName, mUser.mSign, mUser.mHobby};
            mUser.mNickName = nikeName;
            mUser.mSign = StringUtil.strip(mSignEdit.getText().toString());
            mUser.mHobby = StringUtil.strip(mHobbyTextView.getText().toString());
            // Placeholder hobby text is stored as null, not as literal text.
            if (StringUtil.equals(mUser.mHobby, "未添加")) {
                mUser.mHobby = null;
            }

            // The dialog is dismissed in the save-user branch of either cache callback.
            showLoadingDialog();
            getCacheManager().register(REQUEST_ID_SAVE_USER, ApiRequest.getSaveUserRequest(mUser), this);
        }

    }

    /**
     * True if a popup changed a value, or if any trimmed text field differs from mUser. The hobby
     * placeholder is compared as an empty string, so an untouched placeholder is not treated as
     * text the user typed.
     */
    public boolean isUserNotSave() {
        return mUserInfoChangeNotSave
                || !StringUtil.equals(StringUtil.strip(mNickEdit.getText().toString()), mUser.mNickName)
                || !StringUtil.equals(StringUtil.strip(mSignEdit.getText().toString()), StringUtil.makeSafe(mUser.mSign))
                || !StringUtil.equals(StringUtil.equals("未添加", StringUtil.strip(mHobbyTextView.getText().toString())) ? "" :
                                StringUtil.strip(mHobbyTextView.getText().toString()),
                        StringUtil.makeSafe(mUser.mHobby));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast list replaces mUserPhotoList and redraws the photo wall.
            if (intent.getAction().equals("cxwx.action.USER_PHOTO_CHANGE")) {
                // Takes the list from the "data" extra that both close() methods fill. A null list
                // still redraws the wall, showing only the add tile.
                List<UserPhoto> list = (List<UserPhoto>) intent.getSerializableExtra("data");
                mUserPhotoList = list;
                setUserPhoto(list);
            }
        }
    };
}
