/*
 * Holds process-wide cache settings in static fields: the download directory, how long api, raw
 * and image entries stay fresh, the entry limit, and the ContentProvider authority with the
 * content Uri built from it. The static block fills in defaults when the class loads. The setters
 * can overwrite them at any time and take no lock, so settings belong before any request is made.
 */
package com.lannovo.alarm.cache;

import android.net.Uri;

import com.lannovo.alarm.Constants;

import java.io.File;

/**
 * 业务缓存配置信息入口。
 * <p>
 * 必须要在CacheManager之前调用
 */
public final class CacheConfig {
    
    /**
     * Defaults to Constants.Path.CACHE until setExternalDownloadDir replaces it.
     */
    private static File sExternalDownloadDir;
    private static long sCacheTimeForApi;
    public  static long sCacheTimeForRaw;
    private static long sCacheTimeForImg;
    private static int  sMaxCaches;
    private static Uri  sContentUri;

    private static String sAuthority;
    
    static {
        sExternalDownloadDir = new File(Constants.Path.CACHE);
        // 5*60*60*1000 = 18,000,000 ms, which is five hours. The image period below is
        // 3*24*60*60*1000 = 259,200,000 ms, which is three days and still fits in an int before it
        // widens to long.
        sCacheTimeForApi = 5 * 60 * 60 * 1000;
        sCacheTimeForRaw = 5 * 60 * 60 * 1000;
        sCacheTimeForImg = 3 * 24 * 60 * 60 * 1000;
        sMaxCaches = 2000;
        
        // Both stay null until setAuthority runs, so getContentUri returns null before then.
        sAuthority  = null;
        sContentUri = null;
    }

    private CacheConfig() {}

    /**
     * @param max 最大缓存数
     */
    public static void setMaxCaches(int max) {
        // Only values above 100 are kept. Passing 100 or less throws and leaves the previous limit
        // in place, which is 2000 by default.
        if(max > 100)
            sMaxCaches = max;
        else
            throw new IllegalArgumentException("max cache must be greater than 100.");
    }

    /**
     * @return 返回最大缓存数
     */
    public static int getMaxCaches() {
        return sMaxCaches;
    }

    /**
     * @param time api缓存时间 (单位：毫秒)
     */
    public static void setCacheTimeForApi(long time) {
        sCacheTimeForApi = time;
    }

    /**
     * @return 返回api缓存时间 (单位：毫秒)
     */
    public static long getCacheTimeForApi() {
        return sCacheTimeForApi;
    }

    /**
     * @param time 图片缓存时间 (单位：毫秒)
     */
    public static void setCacheTimeForImg(long time) {
        sCacheTimeForImg = time;
    }

    /**
     * @return 返回图片缓存时间 (单位：毫秒)
     */
    public static long getCacheTimeForImg() {
        return sCacheTimeForImg;
    }

    /**
     * @param time 原始数据缓存时间 (单位：毫秒)
     */
    public static void setCacheTimeForRaw(long time) {
        sCacheTimeForRaw = time;
    }

    /**
     * @return 返回原始数据缓存时间 (单位：毫秒)
     */
    public static long getCacheTimeForRaw() {
        return sCacheTimeForRaw;
    }

    /**
     * @param externalDownloadDir 下载文件的SD卡存放目录
     */
    public static void setExternalDownloadDir(File externalDownloadDir) {
        sExternalDownloadDir = externalDownloadDir;
    }

    /**
     * @return 返回下载文件的SD卡存放目录
     */
    public static File getExternalDownloadDir() {
        return sExternalDownloadDir;
    }

    /**
     * @param authority 设置ContentProvider的权限认证
     */
    public static void setAuthority(String authority) {
        sAuthority = authority;
        sContentUri = Uri.parse("content://" + sAuthority + "/caches");
    }

    /**
     * @return 返回cache数据库对应ContentProvider的权限认证
     */
    public static String getAuthority() {
        return sAuthority;
    }
    
    /**
     * @return 返回cache数据库对应ContentProvider的Uri
     */
    public static Uri getContentUri() {
        return sContentUri;
    }

}
