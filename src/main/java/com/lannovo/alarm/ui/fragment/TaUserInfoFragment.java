/*
 * Shows another user's profile: a header with head image, nickname, age and sex, horoscope, sign,
 * hobby and online time, a paged photo strip, like and private-message buttons, and below them a
 * list of that user's Ring records loaded through ListBusiness. Each request is registered on the
 * cache manager under a request id, and onCacheSuccess and onCacheFailed branch on that id; ids
 * not handled here go to the superclass. The like relation string is shared state. It is fetched
 * from the server, updated locally after a like add or remove, or replaced by a local broadcast,
 * and each change is followed by changeLikeRelation and then changeLikeButton. On the user's own
 * profile, tapping the head image selects a file, uploads it on a background task, and saves it as
 * the head image with a further request.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.business.ListBusiness;
import com.lannovo.alarm.cache.Helpers;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.exception.CacheException;
import com.lannovo.alarm.cache.translator.impl.UrlTranslatorImpl;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.ImageUploadResponse;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.MePhoto;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.model.UserPhotoItemList;
import com.lannovo.alarm.ui.activity.RingDetailActivity;
import com.lannovo.alarm.ui.activity.SelectUserHeadActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;
import com.lannovo.alarm.ui.adapter.BaseAdapter;
import com.lannovo.alarm.ui.adapter.MePhotoAdapter;
import com.lannovo.alarm.ui.adapter.RingAdapter;
import com.lannovo.alarm.ui.view.TaUserInfoRingCommentEmptyView;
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
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies getAdapter, getListBusiness, onDataLoaded and changeEmptyViewState to BaseListFragment,
 * so the base list machinery pages the Ring records while this class adds the profile header above
 * them.
 */
public class TaUserInfoFragment extends BaseListFragment {

    /**
     * Request ids passed to getCacheManager().register and matched in onCacheSuccess and
     * onCacheFailed. Each callback branch handles exactly one id, so these values must stay
     * distinct; an id not listed here reaches the super callbacks.
     */
    private static final int REQUEST_ID_PHOTO_LIST = 1;
    private static final int REQUEST_ID_LIKE_RELATION = 2;
    private static final int REQUEST_ID_LIKE_ADD = 3;
    private static final int REQUEST_ID_LIKE_REMOVE = 4;
    private static final int REQUEST_ID_SETHEAD = 5;
    private static final int REQUEST_ID_USERINFO = 6;

    private ListBusiness mListBusiness;
    private RingAdapter mAdapter;

    private ImageView mHeadImageView;
    private TextView mNickTextView;
    private View mAgeRootView;
    private TextView mAgeTextView;
    private TextView mXingzuoImageView;
    private TextView mSignTextView;
    private TextView mHobbyTextView;
    private TextView mLoginTimeTextView;

    private TextView mLikeButton;

    private View mPhotoRootView;
    private TextView mPhotoCountText;
    private ViewPager mPhotoPager;
    private LinearLayout mPhotoIndicatorView;
    private int mPhotoItemWidth;

    private TextView mRingCountTextView;
    private TaUserInfoRingCommentEmptyView mRingEmptyView;

    private ImageView mLikeTypeImageView;

    /**
     * Holds one of "to", "by", "both", "none", "black_to" or "black_by", as compared below. It
     * stays null until the relation response or a relation-change broadcast arrives, and the like
     * button ignores taps while it is empty.
     */
    private String mLikeRelation;

    /**
     * Null until the USER_INFO response or the argument fallback fills it. The head-image click
     * and the chat button both skip their action while it is null.
     */
    private User mUser;
    private String mUserId;

    /**
     * Activity request code for the head picker. It shares the value 1 with REQUEST_ID_PHOTO_LIST,
     * but the two never meet because one goes to startActivityForResult and the other to the cache
     * manager.
     */
    private static final int REQUEST_CODE_SELECT_USERHEAD_PHOTO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The viewed user's id. Every request in this class is built from it, and comparing it
        // with the account uid decides whether this is the user's own profile.
        mUserId = getArguments().getString("extra_id");

        RequestInfo requestInfo = ApiRequest.getUserRecordListRequest(mUserId);
        // The list request pages through the user's Ring records and parses each page as
        // ItemList<Ring>. The adapter is built from the same page list and ext, so the rows
        // reflect whatever ListBusiness has loaded.
        mListBusiness = new ListBusiness(requestInfo, new TypeToken<ItemList<Ring>>() { }.getType());
        mListBusiness.setBusinessListener(this);
        mAdapter = new RingAdapter(getActivity(), mListBusiness.getPageDataList(), mListBusiness.getExt(), 0, this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cxwx.action.LOGIN");
        intentFilter.addAction("cxwx.action.USER_RELATION_CHANGE");
        // The receiver is registered in onCreate and unregistered in onDestroy, so it outlives any
        // view recreation. The change methods it calls check their views for null.
        getLocalBroadcastManager().registerReceiver(mReceiver, intentFilter);

        // User info is requested here, before the view exists. The photo list and like relation
        // are requested later, in setupData.
        getCacheManager().register(REQUEST_ID_USERINFO, ApiRequest.getUserInfoRequest(mUserId), this);
    }

    @Override
    public void onDestroy() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a login the relation depends on the new uid, so it is fetched again. A
            // relation-change broadcast carries the new relation string in extra_data and is
            // applied directly, without a request.
            if (intent.getAction().equals("cxwx.action.LOGIN")) {
                setupLikeRelation();
            } else if (intent.getAction().equals("cxwx.action.USER_RELATION_CHANGE")) {
                mLikeRelation = intent.getStringExtra("extra_data");
                changeLikeRelation();
                changeLikeButton();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are wired in setupViews before the root is returned, so every header field is
        // assigned by the time any cache callback touches it.
        View root = inflater.inflate(R.layout.fragment_ta_user_info, null);
        setupViews(inflater, root);
        return root;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Two non-selectable headers come before the Ring rows: first the profile header, then the
        // empty-state view. The click handler below subtracts their count from the position.
        View headerView = inflater.inflate(R.layout.include_ta_user_info_header, null);
        getListView().addHeaderView(headerView, null, false);

        mRingEmptyView = new TaUserInfoRingCommentEmptyView(getActivity());
        // Stays hidden until onDataLoaded finds the first page empty.
        mRingEmptyView.hide();
        getListView().addHeaderView(mRingEmptyView, null, false);

        getListView().setDivider(null);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the two headers, list position 2 maps to row 0 of the page data. Because
                // both headers are added with isSelectable false, header positions never reach
                // this handler.
                int selectedPosition = position - getListView().getHeaderViewsCount();
                Ring item = (Ring) getListBusiness().getPageDataList().get(selectedPosition);
                // The Ring row carries only a user id, so the user object and count are looked up
                // in the list's ext before the detail screen opens.
                item.mUser = getListBusiness().getExtUser(item.mUserId);
                item.mCount = getListBusiness().getExtCount();
                RingDetailActivity.launch(getActivity(), item, getListBusiness().getExt());
            }
        });
        // Pull-to-refresh is turned off, so the list is refreshed only through the base class's
        // own calls.
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

        mHeadImageView = (ImageView) headerView.findViewById(R.id.head_image);
        mHeadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    //点击自己的头像时选择新头像，否则查看大图
                    if (getAccount().isLogin() && StringUtil.equals(getAccount().getUid(), mUserId)) {
                        // The listener is stored on the application singleton before the picker
                        // launches. mOnUserHeadSelectListener clears it again on its first call.
                        AlarmApplication.getInstance().setOnUserHeadSelectListener(mOnUserHeadSelectListener);
                        SelectUserHeadActivity.launch(TaUserInfoFragment.this, REQUEST_CODE_SELECT_USERHEAD_PHOTO);
                    } else {
                        // A one-item gallery built from the head image name, opened at index 0.
                        List<UserPhoto> srcDataList = new ArrayList<UserPhoto>();
                        UserPhoto srcItem = new UserPhoto();
                        srcItem.mUserId = mUserId;
                        srcItem.mImageResourceName = mUser.mHeadImageName;
                        srcDataList.add(srcItem);
                        UserGalleryActivity.launch(v.getContext(), 0, srcDataList);
                    }
                }
            }
        });


        mNickTextView = (TextView) headerView.findViewById(R.id.nick_txt);
        mAgeRootView = headerView.findViewById(R.id.age_root);
        mAgeTextView = (TextView) headerView.findViewById(R.id.age_txt);
        mXingzuoImageView = (TextView) headerView.findViewById(R.id.xingzuo_image);
        mSignTextView = (TextView) headerView.findViewById(R.id.sign_txt);
        mHobbyTextView = (TextView) headerView.findViewById(R.id.hobby_txt);
        mLikeTypeImageView = (ImageView) headerView.findViewById(R.id.like_type_image);

        mLoginTimeTextView = (TextView) headerView.findViewById(R.id.login_time_txt);

        mLikeButton = (TextView) rootView.findViewById(R.id.btn_like);
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Account.getInstance(v.getContext()).isLogin()) {
                    startLogin();
                } else {
                    // A null or empty relation means it has not loaded yet, so the tap does
                    // nothing.
                    if (!StringUtil.isEmpty(mLikeRelation)) {

                        if (StringUtil.equals(mLikeRelation, "black_to")) {
                            UIHelper.shortToast(v.getContext(), "你已经把TA加入黑名单，无法对TA心动，可以去黑名单中移除。");
                        } else if (StringUtil.equals(mLikeRelation, "black_by")) {
                            UIHelper.shortToast(v.getContext(), "你已经被TA加入黑名单，无法心动TA");
                        } else if (StringUtil.equals(mLikeRelation, "by")
                                || StringUtil.equals(mLikeRelation, "none")) {
                            // 添加
                            showLoadingDialog();
                            getCacheManager().register(REQUEST_ID_LIKE_ADD, ApiRequest.getUserLikeAddRequest(getAccount().getUid(), mUserId), TaUserInfoFragment.this);
                        } else if (StringUtil.equals(mLikeRelation, "to") || StringUtil.equals(mLikeRelation, "both")) {
                            // 取消
                            showLoadingDialog();
                            getCacheManager().register(REQUEST_ID_LIKE_REMOVE, ApiRequest.getUserLikeRemoveRequest(getAccount().getUid(), mUserId), TaUserInfoFragment.this);
                        }
                    }
                }
            }
        });

        rootView.findViewById(R.id.btn_sixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Account.getInstance(v.getContext()).isLogin()) {
                    startLogin();
                } else {
                    if (mUser != null) {
                        // 跳转到聊天界面
                        CcpChatController.toChatWith(v.getContext(), mUser);
                    }
                }
            }
        });

        mPhotoRootView = headerView.findViewById(R.id.photo_root);
        mPhotoCountText = (TextView) headerView.findViewById(R.id.gallery_count_txt);
        mPhotoCountText.setText(getString(R.string.me_gallery_count, 0));

        mPhotoPager = (ViewPager) headerView.findViewById(R.id.photo_pager);
        mPhotoPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.me_gallery_space));
        mPhotoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int state) {
                // The parameter named state is the index of the selected page. The dot at that
                // index is shown as checked and every other dot as unchecked.
                int count = mPhotoIndicatorView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView imageView = (ImageView) mPhotoIndicatorView.getChildAt(i);
                    if (i == state) {
                        imageView.setImageResource(R.drawable.ic_me_photo_indicator_checked);
                    } else {
                        imageView.setImageResource(R.drawable.ic_me_photo_indicator_unchecked);
                    }
                    // Detaches each indicator drawable's callback after it is set.
                    imageView.getDrawable().setCallback(null);
                }
            }
        });

        // Assigned after the page listener is attached. That is safe because the listener reads
        // this field only when the page changes, which happens after setup.
        mPhotoIndicatorView = (LinearLayout) headerView.findViewById(R.id.photo_indicator);

        int screenWidth = DeviceUtil.getScreenWidth(getActivity());
        // Four photos per page with three gaps fill the screen width minus 20dp. For example, at
        // density 3 on a 1080px screen the content width is 1080 - 60 = 1020; with a 12px space
        // each item is (1020 - 36) / 4 = 246px. The pager height is set to the same value, so the
        // tiles are square.
        int contentWidth = screenWidth - DensityUtil.dip2px(getActivity(), 20);
        int space = getActivity().getResources().getDimensionPixelSize(R.dimen.me_gallery_space);
        mPhotoItemWidth = (contentWidth - space * 3) / 4;
        mPhotoPager.getLayoutParams().height = mPhotoItemWidth;


        mRingCountTextView = (TextView) headerView.findViewById(R.id.ring_count_txt);
        mRingCountTextView.setText(getString(R.string.ta_info_ring_count, 0));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the first load once the activity exists, with the argument false.
        setupData(false);
    }

    @Override
    public void setupData(boolean b) {
        super.setupData(b);

        // Always loads the photo list. The like relation is loaded only for a logged-in account; a
        // logged-out user's like tap goes to login instead.
        getCacheManager().register(REQUEST_ID_PHOTO_LIST, ApiRequest.getUserPhotoListRequest(mUserId), this);

        if (getAccount().isLogin()) {
            setupLikeRelation();
        }
    }

    private void setupLikeRelation() {
        getCacheManager().register(REQUEST_ID_LIKE_RELATION, ApiRequest.getUserLikeRelationRequest(getAccount().getUid(), mUserId), TaUserInfoFragment.this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object object) {
        if (requestId == REQUEST_ID_PHOTO_LIST) {
            // The photo callback is ignored if the view has not been created yet.
            if (mPhotoPager != null) {
                UserPhotoItemList<UserPhoto> itemList = ApiResponse.getUserPhotoList((String) object);
                if (itemList != null && itemList.result != null) {
                    setUserPhoto(itemList.result);
                } else {
                    mPhotoRootView.setVisibility(View.GONE);
                }
            }
        } else if (requestId == REQUEST_ID_LIKE_RELATION) {
            Item<String> item = ApiResponse.getUserLikeRelationResponse((String) object);
            // A null or empty result leaves the previous relation and both like views untouched.
            if (item != null && StringUtil.isNotEmpty(item.result)) {
                mLikeRelation = item.result;

                changeLikeRelation();
                changeLikeButton();
            }
        } else if (requestId == REQUEST_ID_LIKE_ADD) {
            dismissLoadingDialog();

            // After a successful add, "by" becomes "both" (a mutual like). Any other prior state,
            // which the click handler limits to "none", becomes "to".
            if (StringUtil.equals(mLikeRelation, "by")) {
                mLikeRelation = "both";
            } else {
                mLikeRelation = "to";
            }

            UIHelper.shortToast(getActivity(), "心动成功");

            changeLikeRelation();
            changeLikeButton();
        } else if (requestId == REQUEST_ID_LIKE_REMOVE) {
            dismissLoadingDialog();

            // After a successful remove, "to" becomes "none". Any other prior state, which the
            // click handler limits to "both", falls back to "by", because TA still likes the
            // current user.
            if (StringUtil.equals(mLikeRelation, "to")) {
                mLikeRelation = "none";
            } else {
                mLikeRelation = "by";
            }

            UIHelper.shortToast(getActivity(), "取消心动");

            changeLikeRelation();
            changeLikeButton();
        } else if (requestId == REQUEST_ID_SETHEAD) {
            dismissLoadingDialog();

            UIHelper.shortToast(getActivity(), R.string.user_gallery_toast_sethead_success);
            // requestInfo.mObject holds the uploaded resource name that uploadImage attached. It
            // is stored on the account, announced through a USER_INFO_CHANGE broadcast, and used
            // to reload the header image.
            getAccount().setHeadImageResourceName((String) requestInfo.mObject);

            Intent intent = new Intent("cxwx.action.USER_INFO_CHANGE");
            getLocalBroadcastManager().sendBroadcast(intent);

            ImageLoaderHelper.displayUserHeadImage(mUserId, UrlHelper.getListUserHeadImageUrl((String) requestInfo
                    .mObject), 30, mHeadImageView, null);

            // Also redraws the Ring list so its rows are refreshed after the account change.
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        } else if (requestId == REQUEST_ID_USERINFO) {
            Item<User> item = ApiResponse.getUser((String) object);
            if (item != null && item.result != null) {
                mUser = item.result;
                // If the response's ext carries a User with the same id, that object replaces
                // item.result.
                if (item.ext != null) {
                    User user = item.ext.getUser(mUser.mUserId);
                    if (user != null) {
                        mUser = user;
                        if (user.mSubAccount != null) {
                            mUser.mSubAccount = user.mSubAccount;
                        }
                    }
                }
            } else {
                // When the response has no user, the fragment falls back to the User passed in
                // extra_data, which may itself be null; setUserData returns early in that case.
                mUser = (User) getArguments().getSerializable("extra_data");
            }
            setUserData();
        } else {
            super.onCacheSuccess(requestId, requestInfo, object);
        }
    }

    /**
     * 每页显示的照片数
     */
    private static final int MAX_PHOTO_COUNT = 4;

    /**
     * Reverses the photo list, then splits it into pages of MAX_PHOTO_COUNT. For example, 10
     * photos become pages of 4, 4 and 2. Every page also gets the whole reversed list in mAllList.
     */
    private void setUserPhoto(List<UserPhoto> listSrc) {
        List<UserPhoto> listSrcReverse = new ArrayList<>();
        //反转列表顺序
        for (int i = listSrc.size()-1;i>=0;i--) {
            listSrcReverse.add(listSrc.get(i));
        }

        List<MePhoto> photoList = new ArrayList<>();
        MePhoto mePhoto = null;
        for (int i = 0; i < listSrcReverse.size(); i++) {
            if (mePhoto == null) {
                mePhoto = new MePhoto();
                mePhoto.mAllList = listSrcReverse;
                //每一个MePhoto显示最多MAX_PHOTO_COUNT张照片
                mePhoto.mPhotoList = new ArrayList<>();
            }
            mePhoto.mPhotoList.add(listSrcReverse.get(i));

            if (mePhoto.mPhotoList.size() >= MAX_PHOTO_COUNT) {
                photoList.add(mePhoto);
                mePhoto = null;
            }
        }

        // Adds the last, partly filled page. It is null only when the list size is an exact
        // multiple of four, or when the list is empty.
        if (mePhoto != null) {
            photoList.add(mePhoto);
        }


        // The count shows the total number of photos, not the number of pages.
        mPhotoCountText.setText(getString(R.string.me_gallery_count, listSrcReverse.size()));

        if (photoList.size() == 0) {
            mPhotoRootView.setVisibility(View.GONE);
        } else {
            mPhotoRootView.setVisibility(View.VISIBLE);

            // Dots are built only when there are two or more pages. A single page leaves the
            // indicator layout unchanged.
            if (photoList.size() > 1) {
                setupIndicatorView(photoList.size());
            }
            MePhotoAdapter photoAdapter = new MePhotoAdapter(this, mPhotoPager, photoList, mPhotoItemWidth, false);
            mPhotoPager.setAdapter(photoAdapter);
        }
    }

    /**
     * Maps the relation to the small badge: a distinct image for "to", "by" and "both", and hidden
     * for "none" and both blacklist states. Any other value leaves the badge as it was.
     */
    private void changeLikeRelation() {
        if (mLikeTypeImageView != null) {
            if (mLikeRelation.equals("to")) {
                mLikeTypeImageView.setImageResource(R.drawable.ic_ta_me_like);
                mLikeTypeImageView.setVisibility(View.VISIBLE);
            } else if (mLikeRelation.equals("by")) {
                mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_me);
                mLikeTypeImageView.setVisibility(View.VISIBLE);
            } else if (mLikeRelation.equals("both")) {
                mLikeTypeImageView.setImageResource(R.drawable.ic_ta_like_both);
                mLikeTypeImageView.setVisibility(View.VISIBLE);
            } else if (mLikeRelation.equals("none")) {
                mLikeTypeImageView.setVisibility(View.GONE);
            }else if (mLikeRelation.equals("black_to")) {
                mLikeTypeImageView.setVisibility(View.GONE);
            }else if (mLikeRelation.equals("black_by")) {
                mLikeTypeImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * "to" shows the liked icon with the cancel text, and "both" the liked icon with the mutual
     * text. Every other value, including the blacklist states and unknown strings, shows the
     * unliked icon with the plain like text.
     */
    private void changeLikeButton() {
        if (mLikeButton != null) {
            if (mLikeRelation.equals("to")) {
                mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ta_info_liked, 0, 0, 0);
                mLikeButton.setText(R.string.ta_info_btn_like_cancel);
            } else if (mLikeRelation.equals("both")) {
                mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ta_info_liked, 0, 0, 0);
                mLikeButton.setText(R.string.ta_info_btn_like_both);
            } else if (mLikeRelation.equals("by")
                    || mLikeRelation.equals("none")
                    || mLikeRelation.equals("black_by")
                    || mLikeRelation.equals("black_to")) {
                mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ta_info_unlike, 0, 0, 0);
                mLikeButton.setText(R.string.ta_info_btn_like);
            } else {
                mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ta_info_unlike, 0, 0, 0);
                mLikeButton.setText(R.string.ta_info_btn_like);
            }
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
        if (requestId == REQUEST_ID_PHOTO_LIST) {
            if (mPhotoRootView != null) {
                mPhotoRootView.setVisibility(View.GONE);
            }
        } else if (requestId == REQUEST_ID_LIKE_RELATION) {
            // 获取关系失败时不做处理
        } else if (requestId == REQUEST_ID_LIKE_ADD) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.ta_info_like_toast_add_failure);
        } else if (requestId == REQUEST_ID_LIKE_REMOVE) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.ta_info_like_toast_remove_failure);
        } else if (requestId == REQUEST_ID_SETHEAD) {
            dismissLoadingDialog();
            UIHelper.shortToast(getActivity(), R.string.user_gallery_toast_sethead_failure);
        } else if (requestId == REQUEST_ID_USERINFO) {
            // Same fallback as an empty success: the User from the arguments, possibly null.
            mUser = (User) getArguments().getSerializable("extra_data");
            setUserData();
        } else {
            super.onCacheFailed(requestId, requestInfo, e);
        }
    }

    /**
     * Fills the header from mUser. Each optional field either gets its text or is hidden with
     * GONE. Nothing here sets a view back to VISIBLE, except the age views, so calling this again
     * will not bring back a field that an earlier call hid.
     */
    private void setUserData() {
        // Nothing to show when USER_INFO failed and no User was passed (chat passes none).
        if (mUser == null) {
            return;
        }
        ImageLoaderHelper.displayUserHeadImage(mUserId, UrlHelper.getListUserHeadImageUrl(mUser.mHeadImageName), mHeadImageView, null);
        mNickTextView.setText(mUser.mNickName);

        mAgeRootView.setVisibility(View.VISIBLE);
        // A known birth year shows the age, with a boy or girl icon when the sex is set. Without a
        // birth year only the sex icon is shown, and the age view is hidden when the sex is
        // unknown too.
        if (mUser.mBirthYear > 0) {
            mAgeTextView.setText(GlobalUtil.getAge(mUser.mBirthYear));
            if (GlobalUtil.hasSex(mUser.mSex)) {
                // This branch decides the sex with isBoy(), while the no-birth-year branch below
                // compares mSex with "M" directly.
                if (mUser.isBoy()) {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                }
            } else {
                mAgeTextView.setCompoundDrawablePadding(0);
            }
            mAgeTextView.setVisibility(View.VISIBLE);
        } else {
            mAgeTextView.setText(null);
            if (GlobalUtil.hasSex(mUser.mSex)) {
                if (StringUtil.equals(mUser.mSex, "M")) {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_boy, 0, 0, 0);
                } else {
                    mAgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_girl, 0, 0, 0);
                }
                mAgeTextView.setCompoundDrawablePadding(DensityUtil.dip2px(getActivity(), 0));
                mAgeTextView.setVisibility(View.VISIBLE);
            } else {
                mAgeTextView.setVisibility(View.GONE);
            }
        }

        // A horoscope value of 0 or less means none is set, so the view is hidden.
        if (mUser.mHoroscope > 0) {
            mXingzuoImageView.setCompoundDrawablesWithIntrinsicBounds(GlobalUtil.getUserXingzuoResId(mUser.mHoroscope), 0, 0, 0);
            mXingzuoImageView.setText(GlobalUtil.getUserXingzuoText(mUser.mHoroscope));
        } else {
            mXingzuoImageView.setVisibility(View.GONE);
        }

        if (StringUtil.isEmptyOrWhitespace(mUser.mSign)) {
            mSignTextView.setVisibility(View.GONE);
        } else {
            mSignTextView.setText(mUser.mSign);
        }

        if (StringUtil.isEmptyOrWhitespace(mUser.mHobby)) {
            mHobbyTextView.setVisibility(View.GONE);
        } else {
            mHobbyTextView.setText("爱好：" + StringUtil.makeSafe(mUser.mHobby));
        }

        // The user's own profile always shows the online icon and "刚刚". Other users show the later
        // of login time and position time, but only when GlobalUtil reports them online; otherwise
        // the line is hidden.
        if (getAccount().isLogin() && StringUtil.equals(mUserId, getAccount().getUid())) {
            mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
            mLoginTimeTextView.setText("刚刚");
        } else {
            if (GlobalUtil.isUserOnline(mUser.mLoginTime, mUser.mPositonTime)) {
                mLoginTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_detail_online, 0, 0, 0);
                mLoginTimeTextView.setText(GlobalUtil.formatTime(getActivity(), Math.max(mUser.mLoginTime, mUser.mPositonTime)));
            } else {
                mLoginTimeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds one dot per page, with the first dot checked to match the pager's starting page.
     * All the dots share a single params object with 2dp side margins.
     */
    private void setupIndicatorView(int size) {
        mPhotoIndicatorView.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = DensityUtil.dip2px(getActivity(), 2);
        layoutParams.rightMargin = DensityUtil.dip2px(getActivity(), 2);

        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(getActivity());
            if (i == 0) {
                imageView.setImageResource(R.drawable.ic_me_photo_indicator_checked);
            } else {
                imageView.setImageResource(R.drawable.ic_me_photo_indicator_unchecked);
            }
            mPhotoIndicatorView.addView(imageView, layoutParams);
        }
    }


    private AlarmApplication.OnUserHeadSelectListener mOnUserHeadSelectListener = new AlarmApplication.OnUserHeadSelectListener() {
        @Override
        public void onSelect(String filePath) {
            // Clears itself from the application first so a selection is handled once. A missing
            // file only shows a toast.
            AlarmApplication.getInstance().setOnUserHeadSelectListener(null);

            File file = new File(filePath);
            if (file.exists()) {
                uploadImage(file);
            } else {
                UIHelper.shortToast(getActivity(), R.string.user_info_toast_select_photo_failure);
            }
        }
    };

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public ListBusiness getListBusiness() {
        return mListBusiness;
    }

    @Override
    public void onDataLoaded() {
        // The count uses the server total from ListBusiness, not the size of the loaded page. The
        // empty header appears only when the loaded page list has no rows.
        mRingCountTextView.setText(getString(R.string.ta_info_ring_count, getListBusiness().getTotalNum()));

        if (getListBusiness().getPageDataList().size() == 0) {
            mRingEmptyView.show();
        } else {
            mRingEmptyView.hide();
        }

        super.onDataLoaded();
    }

    /**
     * Does nothing on purpose: the TaUserInfoRingCommentEmptyView header, toggled in onDataLoaded,
     * is shown instead for an empty list.
     */
    @Override
    public void changeEmptyViewState(boolean b) {
    }


    /**
     * The flow runs in three steps. onPreExecute shows the loading dialog, and doInBackground
     * reads the file and posts it as the "image" field with sys=android plus the account
     * parameters. On success onPostExecute registers SETHEAD carrying the resource name, and the
     * dialog stays up until that request's callback. A read failure, an upload exception, or a
     * failed response check each yield null, which ends in the upload-failure toast.
     */
    private void uploadImage(final File file) {

        new AsyncTask<Void, Void, Item<ImageUploadResponse>>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected void onPostExecute(Item<ImageUploadResponse> responseItem) {
                if (responseItem != null && responseItem.result != null) {
                    ImageUploadResponse datas = responseItem.result;
                    RequestInfo requestInfo = ApiRequest.getSaveUserHeadRequest(getAccount().getUid(),
                            datas.mResourceName);
                    requestInfo.mObject = datas.mResourceName;
                    getCacheManager().register(REQUEST_ID_SETHEAD, requestInfo, TaUserInfoFragment.this);
                } else {
                    dismissLoadingDialog();
                    UIHelper.shortToast(getActivity(), R.string.user_info_toast_upload_failure);
                }
            }

            @Override
            protected Item<ImageUploadResponse> doInBackground(Void... params) {
                Item<ImageUploadResponse> result = null;

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("sys", "android");
                // Appends the account's parameters to the same map, so they are sent with the
                // upload.
                UrlTranslatorImpl.appendUserInfo(getActivity(), parameters);

                byte[] data = null;
                try {
                    // If the file cannot be read, data stays null and the upload is skipped, so
                    // the task returns null.
                    data = FileUtil.toByteArray(file);
                } catch (IOException e) {
                    MyLog.logE(e.toString(), e);
                }

                if (data != null) {
                    String response = null;
                    try {
                        response = MediaUpload.doUploadFile(Constants.Url.IMAGE_UPLOAD, parameters, "image", file
                                .getName(), "", data);
                    } catch (Exception e) {
                        MyLog.logE(e.toString(), e);
                        return result;
                    }
                    try {
                        // Any exception from the check or the parse is swallowed and leaves result
                        // null, which onPostExecute reports as an upload failure.
                        Helpers.checkResponse(response);
                        result = ApiResponse.getImageUploadResponse(response);
                    } catch (Exception e) {
                    }
                }

                return result;
            }
        }.execute();
    }
}
