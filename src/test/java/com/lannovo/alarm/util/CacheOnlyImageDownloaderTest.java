package com.lannovo.alarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheOnlyImageDownloaderTest {

    @Test
    public void onlyUseCacheOptionsStayOffTheNetwork() throws Exception {
        DisplayImageOptions cacheOnly = DisplayImageOptionsHelper.getRemoteSingleDisplayImageOptions(true);
        assertEquals(Boolean.FALSE, DisplayImageOptionsHelper.getRemoteSingleDisplayImageOptions(false).getExtraForDownloader());
        try {
            new CacheOnlyImageDownloader(RuntimeEnvironment.getApplication())
                    .getStream("http://127.0.0.1:9/a.png", cacheOnly.getExtraForDownloader());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("only the cache"));
        }
    }
}
