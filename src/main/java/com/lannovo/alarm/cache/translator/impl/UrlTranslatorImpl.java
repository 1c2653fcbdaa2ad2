/*
 * Prepares a RequestInfo in place: rewrites its host, then rebuilds mRequestParams from mParams
 * plus extra pairs chosen by mAuthLevel. User identity is added at level 2 or above, and location,
 * app version, system, channel and device model at level 1 or above. The channel is read from the
 * app's manifest meta-data and kept in a static field after the first read.
 */
package com.lannovo.alarm.cache.translator.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.cache.BasicNameValuePair;
import com.lannovo.alarm.cache.CacheConstants;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.translator.IUrlTranslator;
import com.lannovo.alarm.util.DeviceUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {

    @Override
    public void decodeUrl(Context context, RequestInfo info) {
        // When a debug host is set, each occurrence of the base host in the URI is replaced, so
        // the request goes to the debug server; otherwise it goes to the saved server host.
        if (StringUtil.isNotEmpty(Constants.Url.BASE_DEBUG_HOST)) {
            info.mUri = info.mUri.replace(Constants.Url.BASE_HOST, Constants.Url.BASE_DEBUG_HOST);
        } else {
            // Uses the saved key_server_host preference. With nothing saved, the fallback is
            // BASE_HOST itself, so the replace leaves the URI unchanged.
            info.mUri = info.mUri.replace(Constants.Url.BASE_HOST, PreferenceManager.getInstance(context)
                    .getSharedString("key_server_host", Constants.Url.BASE_HOST));
        }
        appendUriParameter(context, info);
    }

    private static void appendUriParameter(Context context, RequestInfo info) {
        // The list is cleared and refilled from mParams on each call, so calling decodeUrl twice
        // on one info does not duplicate parameters.
        if (info.mRequestParams == null) {
            info.mRequestParams = new ArrayList<NameValuePair>();
        } else {
            info.mRequestParams.clear();
        }

        if (info.mParams != null) {
            info.mRequestParams.addAll(info.mParams);
        }

        // Level is clamped to 0 to 3, and an original value of 3 resolves by login: logged in
        // gives 2, otherwise 1. For example, 3 while logged out becomes 1, so no ownerUserId is
        // sent. A value above 3 is clamped without the login check and keeps level 3.
        int level = info.mAuthLevel;
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        } else if (info.mAuthLevel == 3) {
            level = Account.getInstance(context.getApplicationContext()).isLogin() ? 2 : 1;
        }
        if (level > 1) {
            // Requests whose URI contains this method name never get user fields, even at level 2
            // or 3.
            if (!info.mUri.contains("Alarm.getSubjectByType2")) {
                appendUserInfo(context, info.mRequestParams);
            }
        }
        if (level > 0) {
            appendCertification(context, info.mRequestParams);
            appendOprationInfo(context, info.mRequestParams);
        }
    }

    private static void appendCertification(Context context, List<NameValuePair> params) {
    }

    private static void appendUserInfo(Context context, List<NameValuePair> params) {
        Account account = Account.getInstance(context.getApplicationContext());
        // Logged in adds uid and SPSSID. Logged out sends ownerUserId "0" and no SPSSID.
        if (account.isLogin()) {
            params.add(new BasicNameValuePair("ownerUserId", account.getUid()));
            params.add(new BasicNameValuePair("SPSSID", account.getSPSSID()));
        } else {
            params.add(new BasicNameValuePair("ownerUserId", "0"));
        }
    }

    /**
     * Map form of the same user fields, for callers that build parameters as a map.
     */
    public static void appendUserInfo(Context context, Map<String, String> params) {
        Account account = Account.getInstance(context.getApplicationContext());
        if (account.isLogin()) {
            params.put("ownerUserId", account.getUid());
            params.put("SPSSID", account.getSPSSID());
        } else {
            params.put("ownerUserId", "0");
        }
    }

    private static void appendOprationInfo(Context context, List<NameValuePair> params) {
        Account account = Account.getInstance(context.getApplicationContext());
        params.add(new BasicNameValuePair("longtitude", account.getLongitude() + ""));
        params.add(new BasicNameValuePair("latitude", account.getLatitude() + ""));
        params.add(new BasicNameValuePair("_version", context.getString(R.string.version_name)));
        // 系统名称
        params.add(new BasicNameValuePair("_sys", "android"));
        // 系统版本
        params.add(new BasicNameValuePair("_sysVersion", Build.VERSION.RELEASE));
        // 分发渠道
        params.add(new BasicNameValuePair("_channel", getChannel(context)));
        // 设备型号
        String model = DeviceUtil.getDeviceModel();
        params.add(new BasicNameValuePair("_model", model));
    }

    /**
     * Cached channel, null until getChannel first runs.
     */
    private static String mChannel;

    public static String getChannel(Context context) {
        if (mChannel == null) {
            // "" + value turns a missing key into the string "null". That string is cached, so the
            // lookup is not retried.
            mChannel = "" + readKey(context, "UMENG_CHANNEL");
        }
        return mChannel;
    }

    private static Object readKey(Context context, String key) {
        Object value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                 context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. That exception, like any other
            // here, is swallowed and leaves value null.
            value = appInfo.metaData.get(key);
        } catch (Exception e) {
        }
        return value;
    }
}
