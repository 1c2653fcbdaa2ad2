/*
 * Drives the profile tab: it shows the signed-in user's head image, profile fields, activity
 * counters and a paged photo strip, or only a login button when signed out. Data arrives through
 * the cache manager, with results sent back to onCacheSuccess or onCacheFailed and told apart by
 * the REQUEST_ID constants. Changing the head image runs a chain: a selection activity reports a
 * file path through an application-wide listener, an AsyncTask uploads the bytes, and a cache
 * request then saves the returned resource name. A local broadcast receiver, live from onCreate to
 * onDestroy, refreshes the screen on login, logout, photo changes and profile changes.
 */
package com.lannovo.alarm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.Account;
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
import com.lannovo.alarm.model.MePhoto;
import com.lannovo.alarm.model.UserCount;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.model.UserPhotoItemList;
import com.lannovo.alarm.ui.activity.BlacklistListActivity;
import com.lannovo.alarm.ui.activity.RingFavListActivity;
import com.lannovo.alarm.ui.activity.RingLikeListActivity;
import com.lannovo.alarm.ui.activity.RingRecordListActivity;
import com.lannovo.alarm.ui.activity.SelectUserHeadActivity;
import com.lannovo.alarm.ui.activity.SettingActivity;
import com.lannovo.alarm.ui.activity.UserInfoActivity;
import com.lannovo.alarm.ui.activity.UserVisitListActivity;
import com.lannovo.alarm.ui.adapter.MePhotoAdapter;
import com.lannovo.alarm.util.DensityUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeFragment extends BaseFragment {
    /**
     * Ids for cache-manager callbacks; the value 2 is not used here, and each handled id must
     * match a branch in onCacheSuccess and onCacheFailed.
     */
    private static final int REQUEST_ID_PHOTO_LIST = 1;
    private static final int REQUEST_ID_SETHEAD = 3;
    private static final int REQUEST_ID_COUNT = 4;
    /**
     * Activity request code, a separate namespace from the cache ids, so sharing the value 1 with
     * REQUEST_ID_PHOTO_LIST does not clash.
     */
    private static final int REQUEST_CODE_SELECT_USERHEAD_PHOTO = 1;

    private ImageView mHeadImageView;
    private TextView mNickTextView;
    private TextView mAgeTextView;
    private TextView mXingzuoImageView;
    private TextView mSignTextView;
    private TextView mHobbyTextView;

    private TextView mRecordCountTextView;
    private TextView mFavCountTextView;
    private TextView mLikeCountTextView;
    private TextView mVisitCountTextView;
    private TextView mBlacklistCountTextView;

    private TextView mPhotoCountTextView;
    private ViewPager mPhotoPager;
    private LinearLayout mPhotoIndicatorView;
    private View mPhotoRootView;
    private View mUserInfoRootView;
    private View mLoginButton;


    /**
     * Pixel width of one photo thumbnail, computed once in setupViews and passed to each
     * MePhotoAdapter; it also sets the pager height.
     */
    private int mPhotoItemWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        // The four actions must match the strings compared in mReceiver.onReceive; an action added
        // here without a branch there is ignored.
        filter.addAction("cxwx.action.LOGIN");
        filter.addAction("cxwx.action.LOGOUT");
        filter.addAction("cxwx.action.USER_PHOTO_CHANGE");
        filter.addAction("cxwx.action.USER_INFO_CHANGE");

        // Registered in onCreate and removed in onDestroy, so broadcasts are handled for the whole
        // fragment lifetime, not just while the view is shown.
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the XML root are not applied;
        // setupViews must run before the view is returned so all fields are bound.
        View v = inflater.inflate(R.layout.fragment_me, null);
        setupViews(inflater, v);
        return v;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mHeadImageView = (ImageView) rootView.findViewById(R.id.head_image);
        mHeadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is placed on the application singleton before the picker starts;
                // mOnUserHeadSelectListener clears it on its first callback, so each tap gets at
                // most one result.
                AlarmApplication.getInstance().setOnUserHeadSelectListener(mOnUserHeadSelectListener);
                SelectUserHeadActivity.launch(MeFragment.this, REQUEST_CODE_SELECT_USERHEAD_PHOTO);
            }
        });

        mNickTextView = (TextView) rootView.findViewById(R.id.nick_txt);
        mAgeTextView = (TextView) rootView.findViewById(R.id.age_txt);
        mXingzuoImageView = (TextView) rootView.findViewById(R.id.xingzuo_image);
        mSignTextView = (TextView) rootView.findViewById(R.id.sign_txt);
        mHobbyTextView = (TextView) rootView.findViewById(R.id.hobby_txt);

        mRecordCountTextView = (TextView) rootView.findViewById(R.id.record_count_txt);
        mFavCountTextView = (TextView) rootView.findViewById(R.id.fav_count_txt);
        mLikeCountTextView = (TextView) rootView.findViewById(R.id.like_count_txt);
        mVisitCountTextView = (TextView) rootView.findViewById(R.id.visit_count_txt);
        mBlacklistCountTextView = (TextView) rootView.findViewById(R.id.blacklist_count_txt);

        mPhotoCountTextView = (TextView) rootView.findViewById(R.id.gallery_count_txt);
        mPhotoCountTextView.setText(getString(R.string.me_gallery_count, 0));

        mPhotoPager = (ViewPager) rootView.findViewById(R.id.photo_pager);
        mPhotoPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.me_gallery_space));
        // Relies on the indicator having one child per page, as built by setupIndicatorView; every
        // dot is rewritten, so only the selected page's dot shows as checked.
        mPhotoPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int count = mPhotoIndicatorView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView imageView = (ImageView) mPhotoIndicatorView.getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(R.drawable.ic_me_photo_indicator_checked);
                    } else {
                        imageView.setImageResource(R.drawable.ic_me_photo_indicator_unchecked);
                    }
                    imageView.getDrawable().setCallback(null);
                }
            }
        });

        mPhotoRootView = rootView.findViewById(R.id.photo_root);
        mPhotoIndicatorView = (LinearLayout) rootView.findViewById(R.id.photo_indicator);

        // Four thumbnails fit across the screen minus 20dp of padding, with three gaps between
        // them. For example, a 1080px screen at density 3 gives 1080 - 60 = 1020; with a 12px gap,
        // (1020 - 36) / 4 = 246px per item.
        int width = DeviceUtil.getScreenWidth(getActivity());
        width = width - DensityUtil.dip2px(getActivity(), 20);
        int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.me_gallery_space);
        mPhotoItemWidth = (width - margin * (4 - 1)) / 4;

        // Pager height is set to one item width, so it holds a single row of thumbnails.
        mPhotoPager.getLayoutParams().height = mPhotoItemWidth;

        rootView.findViewById(R.id.user_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.luanch(v.getContext());
            }
        });

        rootView.findViewById(R.id.record_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each counter list needs a session; signed-out taps go to the login flow rather
                // than to the list activity.
                if (Account.getInstance(v.getContext()).isLogin()) {
                    RingRecordListActivity.launch(getActivity());
                } else {
                    startLogin();
                }
            }
        });
        rootView.findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Account.getInstance(v.getContext()).isLogin()) {
                    RingFavListActivity.launch(getActivity());
                } else {
                    startLogin();
                }
            }
        });
        rootView.findViewById(R.id.like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Account.getInstance(v.getContext()).isLogin()) {
                    RingLikeListActivity.launch(getActivity());
                } else {
                    startLogin();
                }
            }
        });
        rootView.findViewById(R.id.visit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Account.getInstance(v.getContext()).isLogin()) {
                    UserVisitListActivity.launch(getActivity());
                } else {
                    startLogin();
                }
            }
        });
        rootView.findViewById(R.id.blacklist_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Account.getInstance(v.getContext()).isLogin()) {
                    BlacklistListActivity.launch(getActivity());
                } else {
                    startLogin();
                }
            }
        });

        rootView.findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.launch(v.getContext());
            }
        });

        mUserInfoRootView = rootView.findViewById(R.id.user_info_root);
        mLoginButton = rootView.findViewById(R.id.login_btn);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // Applies the login state to the just-bound views; a later login or logout is handled by
        // mReceiver calling this again.
        changeLoginViewStatus();
    }

    /**
     * Toggles between profile and login layouts. On login, the photo section is not made visible
     * here; setUserPhoto does that once the photo list arrives. On logout, all counters are
     * blanked and the photo count is reset to 0.
     */
    private void changeLoginViewStatus() {
        if (Account.getInstance(getActivity()).isLogin()) {
            mUserInfoRootView.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
        } else {
            mPhotoRootView.setVisibility(View.GONE);
            mUserInfoRootView.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);

            mPhotoCountTextView.setText(getString(R.string.me_gallery_count, 0));

            mRecordCountTextView.setText("");
            mFavCountTextView.setText("");
            mLikeCountTextView.setText("");
            mVisitCountTextView.setText("");
            mBlacklistCountTextView.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counters are fetched again on every resume while signed in, so counts changed in other
        // screens show when the user returns.
        if (getAccount().isLogin()) {
            getCacheManager().register(REQUEST_ID_COUNT, ApiRequest.getUserCountRequest(), this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The photo list and profile fields load once here when already signed in; a later login
        // reloads them through the LOGIN broadcast.
        if (Account.getInstance(getActivity()).isLogin()) {
            setupData(false);
        }
    }

    @Override
    protected void setupData(boolean hasCache) {
        // The photo list result comes back through onCacheSuccess or onCacheFailed under
        // REQUEST_ID_PHOTO_LIST; the profile fields are filled at once from the local Account.
        getCacheManager().register(REQUEST_ID_PHOTO_LIST,
                ApiRequest.getUserPhotoListRequest(Account.getInstance(getActivity()).getUid()), this);

        setUserInfo();
    }

    private void setUserInfo() {
        Account account = Account.getInstance(getActivity());
        ImageLoaderHelper.displayUserHeadImage(account.getUid(),
                UrlHelper.getListUserHeadImageUrl(account.getHeadImageResourceName()),
                mHeadImageView, null);
        mNickTextView.setText(account.getNickName());

        // Age badge cases: a birth year greater than 0 shows the age with a sex icon and 3dp
        // padding; without a birth year but with a sex, only the icon shows with no padding; with
        // neither, the view is hidden.
        if (account.getBirthYear() > 0) {
            mAgeTextView.setText(GlobalUtil.getAge(account.getBirthYear()));

            if (StringUtil.isNotEmpty(account.getSex())) {
                // Only "M" picks the boy icon; any other non-empty sex value picks the girl icon.
                if (StringUtil.equals(account.getSex(), "M")) {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_user_girl, 0, 0, 0);
                }
                mAgeTextView.setCompoundDrawablePadding(
                        DensityUtil.dip2px(getActivity(), 3));
            } else {
                mAgeTextView.setCompoundDrawablePadding(0);
            }

            mAgeTextView.setVisibility(View.VISIBLE);
        } else {
            if (StringUtil.isNotEmpty(account.getSex())) {
                if (StringUtil.equals(account.getSex(), "M")) {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_user_girl, 0, 0, 0);
                }
                mAgeTextView.setCompoundDrawablePadding(
                        DensityUtil.dip2px(getActivity(), 0));
                mAgeTextView.setVisibility(View.VISIBLE);
            } else {
                mAgeTextView.setVisibility(View.GONE);
            }
        }

        // Horoscope values of 0 or less count as unset and hide the view; otherwise icon and text
        // both come from GlobalUtil for that value.
        if (account.getHoroscope() > 0) {
            mXingzuoImageView.setCompoundDrawablesWithIntrinsicBounds(
                    GlobalUtil.getUserXingzuoResId(account.getHoroscope()), 0, 0, 0);
            mXingzuoImageView.setText(GlobalUtil.getUserXingzuoText(account.getHoroscope()));
            mXingzuoImageView.setVisibility(View.VISIBLE);
        } else {
            mXingzuoImageView.setVisibility(View.GONE);
        }

        // Whitespace-only sign and hobby values count as empty and hide their views instead of
        // showing blank lines.
        if (StringUtil.isEmptyOrWhitespace(account.getSign())) {
            mSignTextView.setVisibility(View.GONE);
        } else {
            mSignTextView.setText(account.getSign());
            mSignTextView.setVisibility(View.VISIBLE);
        }

        if (StringUtil.isEmptyOrWhitespace(account.getHobby())) {
            mHobbyTextView.setVisibility(View.GONE);
        } else {
            mHobbyTextView.setText("爱好：" + StringUtil.makeSafe(account.getHobby()));
            mHobbyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the dots from scratch, so calling it again after a photo change leaves no stale
     * dots; the first dot starts checked to match page 0, which a new adapter shows.
     */
    private void setupIndicatorView(int count) {
        mPhotoIndicatorView.removeAllViews();

        ImageView item;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = DensityUtil.dip2px(getActivity(), 2);
        params.rightMargin = DensityUtil.dip2px(getActivity(), 2);

        // One dot per page. For example, count 3 gives checked, unchecked, unchecked, each with
        // 2dp margins on both sides.
        for (int i = 0; i < count; i++) {
            item = new ImageView(getActivity());
            if (i == 0) {
                item.setImageResource(R.drawable.ic_me_photo_indicator_checked);
            } else {
                item.setImageResource(R.drawable.ic_me_photo_indicator_unchecked);
            }
            mPhotoIndicatorView.addView(item, params);
        }

        mPhotoIndicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses the incoming list, then cuts it into pages of four MePhoto entries; every page also
     * keeps a reference to the whole reversed list. For example, 9 photos give pages of 4, 4 and
     * 1, so the count text shows 9 and three dots are built. An empty list gives no pages and
     * hides the photo section.
     */
    private void setUserPhoto(List<UserPhoto> listSrc) {
        List<UserPhoto> list = new ArrayList<>();
        for (int i = listSrc.size() - 1; i >= 0; i--) {
            list.add(listSrc.get(i));
        }

        List<MePhoto> photoList = new ArrayList<>();
        MePhoto photo = null;
        for (int i = 0; i < list.size(); i++) {
            if (photo == null) {
                photo = new MePhoto();
                photo.mAllList = list;
                photo.mPhotoList = new ArrayList<>();
            }

            photo.mPhotoList.add(list.get(i));

            // four photos per page
            if (photo.mPhotoList.size() >= 4) {
                photoList.add(photo);
                photo = null;
            }
        }
        // Flushes a last page that holds fewer than four photos; without this, any remainder after
        // a multiple of four would be dropped.
        if (photo != null) {
            photoList.add(photo);
        }

        // The count shows the total number of photos, not the number of pages.
        mPhotoCountTextView.setText(getString(R.string.me_gallery_count, list.size()));

        if (photoList.size() == 0) {
            mPhotoRootView.setVisibility(View.GONE);
        } else {
            mPhotoRootView.setVisibility(View.VISIBLE);
            mPhotoPager.setVisibility(View.VISIBLE);

            if (photoList.size() > 1) {
                // 多页时显示分页指示器
                setupIndicatorView(photoList.size());
            } else {
                // A single page has no indicator; its old dots stay in the layout but are hidden.
                mPhotoIndicatorView.setVisibility(View.GONE);
            }

            // A new adapter is created on each call, so a photo-change broadcast fully replaces
            // the previous pages.
            MePhotoAdapter adapter = new MePhotoAdapter(this, mPhotoPager, photoList, mPhotoItemWidth, true);
            mPhotoPager.setAdapter(adapter);
        }
    }

    @Override
    public void onCacheSuccess(int id, RequestInfo info, Object response) {
        if (id == REQUEST_ID_PHOTO_LIST) {
            // A photo list that arrives after the view is gone, or after logout, is ignored so the
            // signed-out layout stays as it is.
            if (mPhotoPager != null && Account.getInstance(getActivity()).isLogin()) {
                UserPhotoItemList<UserPhoto> listResponse = ApiResponse.getUserPhotoList((String) response);
                if (listResponse != null && listResponse.result != null) {
                    setUserPhoto(listResponse.result);
                } else {
                    // An unparseable response keeps the pager's space but hides its content,
                    // unlike the failure path, which removes it with GONE.
                    mPhotoPager.setVisibility(View.INVISIBLE);
                }
            }
        } else if (id == REQUEST_ID_SETHEAD) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(),
                    R.string.user_gallery_toast_sethead_success);
            // info.mObject carries the resource name stored by uploadImage, so the account and
            // head image update only after the server has saved it. This also closes the loading
            // dialog opened in onPreExecute.
            getAccount().setHeadImageResourceName((String) info.mObject);
            ImageLoaderHelper.displayUserHeadImage(getAccount().getUid(),
                    UrlHelper.getListUserHeadImageUrl((String) info.mObject),
                    mHeadImageView, null);
        } else if (id == REQUEST_ID_COUNT) {
            // Each counter is shown as plain text; an unparsable response leaves the old values in
            // place.
            Item<UserCount> item = ApiResponse.getUserCountResponse((String) response);
            if (item != null && item.result != null) {
                UserCount count = item.result;
                mRecordCountTextView.setText("" + count.mRecordCount);
                mFavCountTextView.setText("" + count.mFavCount);
                mLikeCountTextView.setText("" + count.mLikeCount);
                mVisitCountTextView.setText("" + count.mVisitCount);
                mBlacklistCountTextView.setText("" + count.mBlacklistCount);
            }
        } else {
            super.onCacheSuccess(id, info, response);
        }
    }

    @Override
    public void onCacheFailed(int id, RequestInfo info, CacheException e) {
        // On a failed photo list fetch the pager is removed and the count reset to 0, again only
        // while signed in with a view.
        if (id == REQUEST_ID_PHOTO_LIST) {
            if (mPhotoPager != null && Account.getInstance(getActivity()).isLogin()) {
                mPhotoPager.setVisibility(View.GONE);
                mPhotoCountTextView.setText(getString(R.string.me_gallery_count, 0));
            }
        } else if (id == REQUEST_ID_SETHEAD) {
            // Closes the loading dialog kept open since the upload started; the head image and
            // account are left unchanged.
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(),
                    R.string.user_gallery_toast_sethead_failure);
        } else {
            // Ids not handled here, including REQUEST_ID_COUNT failures, are passed to
            // BaseFragment.
            super.onCacheFailed(id, info, e);
        }
    }

    private AlarmApplication.OnUserHeadSelectListener mOnUserHeadSelectListener = new AlarmApplication.OnUserHeadSelectListener() {
        @Override
        public void onSelect(String path) {
            // Cleared first, so the application singleton no longer refers to this fragment once a
            // result, good or bad, has arrived.
            AlarmApplication.getInstance().setOnUserHeadSelectListener(null);

            if (StringUtil.isEmpty(path)) {
                UIHelper.shortToast(getActivity(),
                        R.string.user_info_toast_select_photo_failure);
            } else {
                File file = new File(path);
                // A path to a file that no longer exists gets the same failure toast as an empty
                // path.
                if (file.exists()) {
                    uploadImage(file);
                } else {
                    UIHelper.shortToast(getActivity(),
                            R.string.user_info_toast_select_photo_failure);
                }
            }
        }
    };

    /**
     * First of two steps: the background task uploads the file and gets a resource name. Then a
     * cache request saves that name as the user's head. The loading dialog spans both steps and is
     * closed either here on upload failure or in the REQUEST_ID_SETHEAD callbacks.
     */
    private void uploadImage(File file) {
        new AsyncTask<Void, Void, Item<ImageUploadResponse>>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected void onPostExecute(Item<ImageUploadResponse> item) {
                // A null item means the read, upload or response check failed in doInBackground.
                if (item != null && item.result != null) {
                    ImageUploadResponse response = item.result;

                    RequestInfo info =
                            ApiRequest.getSaveUserHeadRequest(getAccount().getUid(),
                                    response.mResourceName);
                    // Stored on the request so onCacheSuccess can read the new resource name
                    // without parsing the save response.
                    info.mObject = response.mResourceName;

                    getCacheManager().register(REQUEST_ID_SETHEAD, info,
                            MeFragment.this);
                } else {
                    dismissLoadingDialog();
                    UIHelper.shortToast(getActivity(),
                            R.string.user_info_toast_upload_failure);
                }
            }

            @Override
            protected Item<ImageUploadResponse> doInBackground(Void... params) {
                Item<ImageUploadResponse> item = null;
                // Form fields sent with the upload: a platform marker plus whatever user fields
                // UrlTranslatorImpl adds.
                Map<String, String> map = new HashMap<>();
                map.put("sys", "android");
                UrlTranslatorImpl.appendUserInfo(getActivity(), map);
                byte[] datas = null;
                try {
                    // A read failure is only logged; datas stays null, so the upload is skipped
                    // and null is returned.
                    datas = FileUtil.toByteArray(file);
                } catch (IOException e) {
                    MyLog.logE(e.toString(), e);
                }
                if (datas != null) {
                    String result;
                    try {
                        result = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD,
                                map, "image", file.getName(), "", datas);
                    } catch (Exception e) {
                        MyLog.logE(e.toString(), e);
                        return item;
                    }

                    try {
                        // checkResponse runs before parsing; if either throws, null is returned,
                        // and onPostExecute treats that as an upload failure.
                        Helpers.checkResponse(result);
                        item = ApiResponse.getImageUploadResponse(result);
                    } catch (Exception e) {
                        return item;
                    }
                }

                return item;
            }
        }.execute();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOGIN reloads the data before switching the layout; LOGOUT only switches the layout.
            // The photo change handler expects a serialized list of UserPhoto under the "data"
            // extra and redraws the strip from it.
            if (intent.getAction().equals("cxwx.action.LOGIN")) {
                setupData(false);
                changeLoginViewStatus();
            } else if (intent.getAction().equals("cxwx.action.LOGOUT")) {
                changeLoginViewStatus();
            } else if (intent.getAction().equals("cxwx.action.USER_PHOTO_CHANGE")) {
                List<UserPhoto> list = (List<UserPhoto>) intent.getSerializableExtra("data");
                setUserPhoto(list);
            } else if (intent.getAction().equals("cxwx.action.USER_INFO_CHANGE")) {
                // Re-reads the profile fields from the local Account, so the sender must have
                // updated Account before broadcasting.
                setUserInfo();
            }
        }
    };

}
