/*
 * Shows two MagicEmojiDialogs at once over a bare activity, one built with true and no send
 * button, the other with false and a send button, then advances the main looper's clock. After one
 * second both are still showing; by three seconds only the one built with true has closed, while
 * the other keeps showing.
 */
package com.lannovo.alarm.rings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.dialog.MagicEmojiDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MagicEmojiTest {

    @Test
    public void oneShotEmojiClosesAfterOnePassLoopingOneStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagicEmojiDialog once = new MagicEmojiDialog(activity, true)
                .setEmojiResource(R.drawable.magic_emoji_msmile).hideSendBtn();
        MagicEmojiDialog loop = new MagicEmojiDialog(activity, false)
                .setEmojiResource(R.drawable.magic_emoji_fkiss).showSendBtn();
        once.show();
        loop.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(once.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(once.isShowing());
        assertTrue(loop.isShowing());
    }
}
