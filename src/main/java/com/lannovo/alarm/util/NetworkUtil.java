package com.lannovo.alarm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lannovo.alarm.AlarmApplication;

public final class NetworkUtil {
    public static final int NETWORK_UNKNOW = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;

    /**
     * check if there is an active network.
     *
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            MyLog.logD("couldn't get connectivity manager");
            return false;
        }

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            MyLog.logD("network is not available");
            return false;
        }

        return true;
    }

    /**
     * check if is roaming.
     *
     */
    public static boolean isNetworkRoaming(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            MyLog.logD("couldn't get connectivity manager");
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.isNetworkRoaming()) {
                MyLog.logD("network is roaming");
                return true;
            }
        }

        return false;
    }

    public static boolean isWifiNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) AlarmApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            MyLog.logD("couldn't get connectivity manager");
            return false;
        }

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }

    public static int getNetworkType(Context context) {
        if (isWifiNetworkAvailable()) {
            return NETWORK_WIFI;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_2G;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NETWORK_3G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NETWORK_4G;
                }
            }
        }

        return NETWORK_UNKNOW;
    }
}
