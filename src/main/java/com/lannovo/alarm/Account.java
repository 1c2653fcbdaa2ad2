/*
 * Keeps the signed-in user's account state in one process-wide instance. Every value of the
 * private "account" SharedPreferences file is cached in a field, and the fields are kept current
 * by listening to that file. Most writers only commit through an editor and let
 * onSharedPreferenceChanged update the field; location and the sub account are set directly. login
 * and logout also clear the user cache, send the LOGIN or LOGOUT local broadcast, re-register
 * push, and start or stop CcpDaemonService. A single LoginCallback slot lets login code report
 * success or failure.
 */
package com.lannovo.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lannovo.alarm.auth.MyAuthorization;
import com.lannovo.alarm.auth.SocialPlatform;
import com.lannovo.alarm.cache.CacheManager;
import com.lannovo.alarm.ccp.CcpDaemonService;
import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;
import com.hisun.phone.core.voice.util.Log4Util;

import java.util.HashSet;
import java.util.Set;

/**
 * Description: include all properties which are about account
 * Such as remember user id and token for authorizing.
 */
public final class Account implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only these three types are acted on by login and mapped to a platform in logout.
     */
    public static final int LOGIN_TYPE_SINA_WEIBO = 2;
    public static final int LOGIN_TYPE_QZONE = 3;
    public static final int LOGIN_TYPE_WEIXIN = 4;
    public static final int LOGIN_STATUS_CANNELED = 255;

    private static final String PREF_LOGIN_TYPE = "login_type";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_EXPIRES = "expires";
    private static final String PREF_THIRD_UID = "third_uid";
    private static final String PREF_UID = "user_id";
    private static final String PREF_SPSSID = "spssid";
    private static final String PREF_NICKNAME = "nick_name";
    private static final String PREF_HEAD_IMAGE_RESOURCE_NAME = "head_image_resource_name";
    private static final String PREF_SEX = "sex";
    private static final String PREF_LOGIN_TIME = "login_time";
    private static final String PREF_HOROSCOPE = "horoscope";
    private static final String PREF_HOBBY = "hobby";
    private static final String PREF_BIRTH_YEAR = "birth_year";
    private static final String PREF_BIRTH_MONTH = "birth_month";
    private static final String PREF_BIRTH_DAY = "birth_day";
    private static final String PREF_SIGN = "sign";
    private static final String PREF_LATITUDE = "latitude";
    private static final String PREF_LONGITUDE = "longitude";
    private static final String PREF_THIRD_HEAD_IMAGE = "third_head_image";
    private static final String PREF_BLACK_LIST = "black_list";

    private static final String PREF_SUB_ACCOUNT = "pref_sub_account";

    /**
     * Selection handed to CacheManager.cleanCache by cleanUserCache on both login and logout.
     */
    private static final String WHERE_CLEAR_USER_DATA = "auth_level>=2";

    private static Account sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private int mLoginType;
    private String mToken;
    private long mExpires;
    private String mThirdUid;
    private String mSpssid;
    private String mSign;
    private String mNickName;
    private String mUid;
    private String mThirdHeadImage;
    private String mHeadImageResourceName;
    private String mSex;
    private int mBirthYear;

    /**
     * Stored as JSON under PREF_SUB_ACCOUNT and not mirrored by the change listener, so only
     * saveSubAccount and getSubAccount change it.
     */
    private CreateSubAccount.SubAccount mSubAccount;

    private LoginCallback mCallback;

    private int mHoroscope;

    private int mBirthMonth;

    private int mBirthDay;

    private long mLoginTime;

    private String mHobby;

    /**
     * Latitude and longitude are stored as float, so these hold float-rounded values.
     */
    private double mLatitude;

    private double mLongitude;

    private Account(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        sync();
    }

    /**
     * Holds the application context rather than the caller's, so the long-lived instance does not
     * keep an Activity alive.
     */
    public static Account getInstance(Context context) {
        synchronized (Account.class) {
            if (sInstance == null) {
                sInstance = new Account(context.getApplicationContext());
            }
        }

        return sInstance;
    }

    /**
     * Reloads every field, using null or 0 for missing keys, and registers for later changes. A
     * sub account already cached is kept, because getSubAccount reads preferences only while the
     * field is null.
     */
    public void sync() {
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        mLoginType = mPreferences.getInt(PREF_LOGIN_TYPE, 0);
        mToken = mPreferences.getString(PREF_TOKEN, null);
        mExpires = mPreferences.getLong(PREF_EXPIRES, 0);
        mThirdUid = mPreferences.getString(PREF_THIRD_UID, null);
        mSpssid = mPreferences.getString(PREF_SPSSID, null);
        mUid = mPreferences.getString(PREF_UID, null);
        mNickName = mPreferences.getString(PREF_NICKNAME, null);
        mHeadImageResourceName = mPreferences.getString(PREF_HEAD_IMAGE_RESOURCE_NAME, null);
        mSex = mPreferences.getString(PREF_SEX, null);
        mLoginTime = mPreferences.getLong(PREF_LOGIN_TIME, 0);
        mHoroscope = mPreferences.getInt(PREF_HOROSCOPE, 0);
        mHobby = mPreferences.getString(PREF_HOBBY, null);
        mBirthYear = mPreferences.getInt(PREF_BIRTH_YEAR, 0);
        mBirthMonth = mPreferences.getInt(PREF_BIRTH_MONTH, 0);
        mBirthDay = mPreferences.getInt(PREF_BIRTH_DAY, 0);
        mSign = mPreferences.getString(PREF_SIGN, null);
        mLatitude = mPreferences.getFloat(PREF_LATITUDE, 0);
        mLongitude = mPreferences.getFloat(PREF_LONGITUDE, 0);
        mThirdHeadImage = mPreferences.getString(PREF_THIRD_HEAD_IMAGE, null);

        getSubAccount();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Rereads only the changed key; a removed key reads back as its default, which is how
        // logout resets the fields. Sub account and black list keys are ignored here.
        if (!StringUtil.isEmpty(key)) {
            if (key.equals(PREF_LOGIN_TYPE)) {
                mLoginType = mPreferences.getInt(key, 0);
            } else if (key.equals(PREF_TOKEN)) {
                mToken = mPreferences.getString(key, null);
            } else if (key.equals(PREF_EXPIRES)) {
                mExpires = mPreferences.getLong(key, 0);
            } else if (key.equals(PREF_THIRD_UID)) {
                mThirdUid = mPreferences.getString(key, null);
            } else if (key.equals(PREF_SPSSID)) {
                mSpssid = mPreferences.getString(key, null);
            } else if (key.equals(PREF_UID)) {
                mUid = mPreferences.getString(PREF_UID, null);
            } else if (key.equals(PREF_NICKNAME)) {
                mNickName = mPreferences.getString(PREF_NICKNAME, null);
            } else if (key.equals(PREF_HEAD_IMAGE_RESOURCE_NAME)) {
                mHeadImageResourceName = mPreferences.getString(PREF_HEAD_IMAGE_RESOURCE_NAME, null);
            } else if (key.equals(PREF_SEX)) {
                mSex = mPreferences.getString(PREF_SEX, null);
            } else if (key.equals(PREF_LOGIN_TIME)) {
                mLoginTime = mPreferences.getLong(PREF_LOGIN_TIME, 0);
            } else if (key.equals(PREF_HOROSCOPE)) {
                mHoroscope = mPreferences.getInt(PREF_HOROSCOPE, 0);
            } else if (key.equals(PREF_HOBBY)) {
                mHobby = mPreferences.getString(PREF_HOBBY, null);
            } else if (key.equals(PREF_BIRTH_YEAR)) {
                mBirthYear = mPreferences.getInt(PREF_BIRTH_YEAR, 0);
            } else if (key.equals(PREF_BIRTH_MONTH)) {
                mBirthMonth = mPreferences.getInt(PREF_BIRTH_MONTH, 0);
            } else if (key.equals(PREF_BIRTH_DAY)) {
                mBirthDay = mPreferences.getInt(PREF_BIRTH_DAY, 0);
            } else if (key.equals(PREF_SIGN)) {
                mSign = mPreferences.getString(PREF_SIGN, null);
            } else if (key.equals(PREF_LATITUDE)) {
                mLatitude = mPreferences.getFloat(PREF_LATITUDE, 0);
            } else if (key.equals(PREF_LONGITUDE)) {
                mLongitude = mPreferences.getFloat(PREF_LONGITUDE, 0);
            }  else if (key.equals(PREF_THIRD_HEAD_IMAGE)) {
                mThirdHeadImage = mPreferences.getString(PREF_THIRD_HEAD_IMAGE, null);
            }
        }
    }

    public String getThirdHeadImage () {
        return  mThirdHeadImage;
    }

    public String getSPSSID() {
        return mSpssid;
    }

    public int getLoginType() {
        return mLoginType;
    }

    public String getUid() {
        return mUid;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getHeadImageResourceName() {
        return mHeadImageResourceName;
    }

    public String getHobby() {
        return mHobby;
    }

    /**
     * The field is not set here; it follows through onSharedPreferenceChanged after the commit, as
     * in setSex and saveUserInfo.
     */
    public void setHeadImageResourceName(String imageResourceName) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_HEAD_IMAGE_RESOURCE_NAME, imageResourceName);
        editor.commit();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLocation(double lat, double lon) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Narrowed to float both here and in the cached fields below, so the two agree; roughly
        // seven significant digits survive.
        editor.putFloat(PREF_LATITUDE, (float) lat);
        editor.putFloat(PREF_LONGITUDE, (float) lon);
        editor.commit();
        // Off the main thread the change listener runs later: a request sent right after would
        // still carry the old position.
        mLatitude = (float) lat;
        mLongitude = (float) lon;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_SEX, sex);
        editor.commit();
    }

    public long getLoginTime() {
        return mLoginTime;
    }

    public int getHoroscope() {
        return mHoroscope;
    }

    public int getBirthYear() {
        return mBirthYear;
    }

    public int getBirthMonth() {
        return mBirthMonth;
    }

    public int getBirthDay() {
        return mBirthDay;
    }

    public String getSign() {
        return mSign;
    }

    /**
     * A snapshot of the cached profile fields; token, third-party uid, third-party head image and
     * location are not copied.
     */
    public User getUser() {
        User user = new User();
        user.mUserId = getUid();
        user.mNickName = getNickName();
        user.mHeadImageName = getHeadImageResourceName();
        user.mBirthYear = getBirthYear();
        user.mBirthMonth = getBirthMonth();
        user.mBirthDay = getBirthDay();
        user.mSign = getSign();
        user.mSex = getSex();
        user.mHoroscope = getHoroscope();
        user.mLoginTime = getLoginTime();
        user.mHobby = getHobby();

        return user;
    }

    /**
     * Clears the user cache first. For a third-party login, it stores credentials, server ids and
     * profile in one commit before announcing the login. Any other login type stops after the
     * cache clear.
     */
    public void login(AccountInfo accountInfo, RegisterResponse respone, User user) {

        cleanUserCache();

        if (accountInfo.mLoginType == Account.LOGIN_TYPE_SINA_WEIBO
                || accountInfo.mLoginType == Account.LOGIN_TYPE_QZONE
                || accountInfo.mLoginType == Account.LOGIN_TYPE_WEIXIN) {

            SharedPreferences.Editor editor = mPreferences.edit();

            editor.putInt(PREF_LOGIN_TYPE, accountInfo.mLoginType);
            editor.putString(PREF_TOKEN, accountInfo.mToken);
            editor.putLong(PREF_EXPIRES, accountInfo.mExpired);
            editor.putString(PREF_THIRD_UID, accountInfo.mUid);
            // The app's own user id and spssid come from the server response, while the token and
            // third-party uid come from accountInfo; isLogin needs both the token and the spssid.
            editor.putString(PREF_UID, respone.mUserId);
            editor.putString(PREF_SPSSID, respone.mSpssid);
            editor.putString(PREF_THIRD_HEAD_IMAGE, accountInfo.mHeadUrl);

            // 用户信息
            _saveUserInfo(editor, user);

            editor.commit();

            Log4Util.d("Account", "login. sub account = " + respone.mSubAccount);

            //云通讯子账户
            if (respone.mSubAccount != null) {
                // Not forced, so a response without a sub account keeps any one already stored.
                saveSubAccount(respone.mSubAccount, false);
            }

            //清除被踢下线标记
            PreferenceManager.getInstance(mContext).removeShare("is_kick_off");
            //通知,登录消息
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("cxwx.action.LOGIN"));
            //用第三方uid重新注册推送
            AlarmApplication.registerXg(accountInfo.mUid);
            CcpDaemonService.launch(AlarmApplication.getInstance());
        }
    }

    public void saveUserInfo(User user) {
        SharedPreferences.Editor editor = mPreferences.edit();
        _saveUserInfo(editor, user);
        editor.commit();
    }

    /**
     * Does not commit; callers commit, so login can store the profile together with the
     * credentials.
     */
    private void _saveUserInfo(SharedPreferences.Editor editor, User user) {
        editor.putString(PREF_NICKNAME, user.mNickName);
        editor.putString(PREF_HEAD_IMAGE_RESOURCE_NAME, user.mHeadImageName);
        editor.putString(PREF_SEX, user.mSex);
        editor.putLong(PREF_LOGIN_TIME, user.mLoginTime);
        editor.putInt(PREF_HOROSCOPE, user.mHoroscope);
        editor.putInt(PREF_BIRTH_YEAR, user.mBirthYear);
        editor.putInt(PREF_BIRTH_MONTH, user.mBirthMonth);
        editor.putInt(PREF_BIRTH_DAY, user.mBirthDay);
        editor.putString(PREF_HOBBY, user.mHobby);
        editor.putString(PREF_SIGN, user.mSign);
    }

    /**
     * 保存云通讯子账户
     */
    public void saveSubAccount(CreateSubAccount.SubAccount subAccount, boolean fource) {
        // A non-null sub account replaces the stored one. null clears it only when fource is true,
        // as logout does; otherwise nothing changes.
        if (subAccount != null) {
            mSubAccount = subAccount;
            mPreferences.edit().putString(PREF_SUB_ACCOUNT, GsonUtil.toJson(mSubAccount)).commit();
        } else if (fource) {
            mSubAccount = null;
            mPreferences.edit().remove(PREF_SUB_ACCOUNT).commit();
        }
    }

    public CreateSubAccount.SubAccount getSubAccount() {
        // Reads the JSON lazily; a missing or empty entry leaves the result null, and each later
        // call tries the read again.
        if (mSubAccount == null) {
            String json = mPreferences.getString(PREF_SUB_ACCOUNT, "");
            if (!TextUtils.isEmpty(json)) {
                mSubAccount = GsonUtil.fromJson(json, CreateSubAccount.SubAccount.class);
            }
        }

        return mSubAccount;
    }

    public String getVoipId() {
        if (mSubAccount == null) {
            mSubAccount = getSubAccount();
        }

        // Returns an empty string rather than null when there is no sub account or its voipAccount
        // is empty.
        return (mSubAccount != null && !TextUtils.isEmpty(mSubAccount.voipAccount)) ? mSubAccount.voipAccount : "";
    }

    /**
     * putStringSet and getStringSet need API 11, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    public void setBlackList(Set<String> blacks) {
        mPreferences.edit().putStringSet(PREF_BLACK_LIST, blacks).commit();
    }

    @SuppressLint("NewApi")
    public Set<String> getBlackList() {
        // Falls back to a new empty set when nothing is stored; per the SharedPreferences
        // contract, callers must not modify the returned set.
        return mPreferences.getStringSet(PREF_BLACK_LIST, new HashSet<String>());
    }

    public void logout() {

        cleanUserCache();

        // mLoginType must be read before the commit below, because the listener then resets it to
        // 0 and the platform to clear could no longer be found.
        if (mLoginType == Account.LOGIN_TYPE_QZONE) {
            MyAuthorization.getInstance(mContext).clearAuthorizationInfo(SocialPlatform.QZONE);
        } else if (mLoginType == Account.LOGIN_TYPE_SINA_WEIBO) {
            MyAuthorization.getInstance(mContext).clearAuthorizationInfo(SocialPlatform.SINAWEIBO);
        } else if (mLoginType == Account.LOGIN_TYPE_WEIXIN) {
            MyAuthorization.getInstance(mContext).clearAuthorizationInfo(SocialPlatform.WEIXIN);
        }

        // Latitude, longitude, third-party head image and black list are not removed here.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(PREF_LOGIN_TYPE);
        editor.remove(PREF_TOKEN);
        editor.remove(PREF_EXPIRES);
        editor.remove(PREF_THIRD_UID);
        editor.remove(PREF_SPSSID);
        editor.remove(PREF_UID);
        editor.remove(PREF_NICKNAME);
        editor.remove(PREF_HEAD_IMAGE_RESOURCE_NAME);
        editor.remove(PREF_SEX);
        editor.remove(PREF_LOGIN_TIME);
        editor.remove(PREF_HOROSCOPE);
        editor.remove(PREF_BIRTH_YEAR);
        editor.remove(PREF_BIRTH_MONTH);
        editor.remove(PREF_BIRTH_DAY);
        editor.remove(PREF_SIGN);
        editor.remove(PREF_HOBBY);
        editor.commit();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("cxwx.action.LOGOUT"));
        AlarmApplication.registerXg("*");
        // Forced so the stored sub account is erased even though null is passed.
        saveSubAccount(null, true);

        //关闭云通讯
        CCPUtil.exitCCPDemo();
        //关闭服务
        AlarmApplication.getInstance().stopService(new Intent(mContext, CcpDaemonService.class));
    }

    private void cleanUserCache() {
        CacheManager.getInstance(mContext).cleanCache(WHERE_CLEAR_USER_DATA, null);
    }

    public boolean isLogin() {
        // Both the third-party token and the server's spssid must be non-empty; after logout both
        // read back null.
        return StringUtil.isNotEmpty(mToken) && StringUtil.isNotEmpty(mSpssid);
    }

    public void setLoginCallback(LoginCallback callback) {
        // Only one callback is held: a new one replaces the previous, and null stops forwarding.
        mCallback = callback;
    }

    public void onLoginSuccess(RegisterResponse respone) {
        // Forwards to the registered callback; without one, both notifications do nothing.
        if (mCallback != null) {
            mCallback.onLoginSuccess(respone);
        }
    }

    public void onLoginFailed(int status, String token) {
        if (mCallback != null) {
            mCallback.onLoginFailed(status, token);
        }
    }

   public interface LoginCallback {
        public void onLoginSuccess(RegisterResponse respone);
        public void onLoginFailed(int errorCode, String token);
    }
}
