/*
 * Process-wide mock settings read by MockManager.mock: a static on/off flag and a concurrent map
 * from request URL to an assets filename.
 */
package com.lannovo.alarm.mock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MockConfig {

    private static boolean sEnable = false;
    /**
     * A second setMockUrl call for the same URL replaces the earlier filename.
     */
    private static ConcurrentHashMap<String, String> sMockUrlMap = new ConcurrentHashMap<String, String>();

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static boolean isEnable() {
        return sEnable;
    }

    public static void setMockUrl(String url, String assetsFilename) {
        sMockUrlMap.put(url, assetsFilename);
    }

    public static Map<String, String> getMockUrlMap() {
        return sMockUrlMap;
    }
}
