/*
 * Returns canned response text for a URL, or null when mocking is off or the URL has no mapping in
 * MockConfig. The mapped assets file is read as UTF-8 through the application's AssetManager.
 */
package com.lannovo.alarm.mock;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.util.FileUtil;
import com.lannovo.alarm.util.MyLog;

import java.nio.charset.Charset;

public class MockManager {
    private static final String TAG = MockManager.class.getSimpleName();

    public static String mock(String url) {
        String result = null;
        if (MockConfig.isEnable()) {
            if (MockConfig.getMockUrlMap().containsKey(url)) {
                result = readStringFromAssets(MockConfig.getMockUrlMap().get(url));
            }
        }
        return result;
    }

    private static String readStringFromAssets(String filename) {
        String result = null;
        try {
            // Any failure opening or reading the asset is logged and swallowed, so a missing file
            // returns null, the same as an unmapped URL.
            result = FileUtil.toString(AlarmApplication.getInstance().getAssets().open(filename),
                    Charset.forName("UTF-8"));
        } catch (Exception e) {
            MyLog.logW(TAG, e);
        }
        return result;
    }
}
