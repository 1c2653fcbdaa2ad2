/*
 * A process-wide cache of emoji sets keyed by panel type, plus a map from classical code to
 * drawable id used for text rendering. The classical set is loaded when the singleton is first
 * created, so getCodes and getDrawableId work before initEmoji. The GIF sets appear only after
 * initEmoji unpacks their pack, and release removes them again. Loads and the getters lock the
 * same singleton, so a reader never runs during a load.
 */
package com.lannovo.alarm.ccp.group.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.baseui.CCPEmoji;
import com.lannovo.alarm.ccp.group.baseui.SelfEmojiPanel;
import com.lannovo.alarm.util.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Emoji sets. 1 classical: codes typed into the text (R.array.emoji_code), shown with the drawables
 * named in R.array.emoji_code_file. 2 honey and 3 clock: GIF files sent as messages, unpacked from the
 * downloaded pack (path in the preference key_emoji_paht_honey / _clock) into EMOJI_CACHE.
 */
public final class EmotionUtil {

    /**
     * Created once by getInstace under the class lock.
     */
    private static EmotionUtil sInstance;

    /**
     * One list per panel type. A type that was never loaded, or was released, maps to null.
     */
    private final Map<Integer, List<CCPEmoji>> mEmojis = new HashMap<Integer, List<CCPEmoji>>();
    /** Classical code to drawable id. */
    private final Map<String, Integer> mDrawables = new HashMap<String, Integer>();

    private EmotionUtil() {
    }

    public static synchronized EmotionUtil getInstace() {
        if (sInstance == null) {
            sInstance = new EmotionUtil();
            // Runs inside the class lock, before any other caller can obtain the instance.
            sInstance.load(SelfEmojiPanel.PANEL_TYPE_CLASSICAL);
        }
        return sInstance;
    }

    public static void initEmoji() {
        initEmoji(SelfEmojiPanel.PANEL_TYPE_CLASSICAL);
        initEmoji(SelfEmojiPanel.PANEL_TYPE_HONEY);
        initEmoji(SelfEmojiPanel.PANEL_TYPE_CLOCK);
    }

    public static void initEmoji(int type) {
        EmotionUtil util = getInstace();
        synchronized (util) {
            util.load(type);
        }
    }

    private void load(int type) {
        Context context = AlarmApplication.getInstance();
        Resources res = context.getResources();
        List<CCPEmoji> list = new ArrayList<CCPEmoji>();
        if (type == SelfEmojiPanel.PANEL_TYPE_CLASSICAL) {
            String[] codes = res.getStringArray(R.array.emoji_code);
            String[] files = res.getStringArray(R.array.emoji_code_file);
            // Pairs codes and file names by index and stops at the shorter array. getIdentifier
            // returns 0 for a missing name, and that 0 is stored as the code's drawable.
            for (int i = 0; i < codes.length && i < files.length; i++) {
                int id = res.getIdentifier(files[i], "drawable", context.getPackageName());
                // A code that appears twice keeps the last id in the map, while the list holds
                // both entries.
                mDrawables.put(codes[i], id);
                list.add(new CCPEmoji(codes[i], files[i], id));
            }
        } else {
            // An empty pack path or a failed unzip leaves the set as an empty list rather than
            // absent.
            String pack = PreferenceManager.getInstance(context).getSharedString(
                    type == SelfEmojiPanel.PANEL_TYPE_HONEY ? "key_emoji_paht_honey" : "key_emoji_paht_clock", "");
            String[] names = res.getStringArray(type == SelfEmojiPanel.PANEL_TYPE_HONEY ? R.array.emoji_code_honey : R.array.emoji_code_clock);
            if (!TextUtils.isEmpty(pack) && unzip(pack, Constants.Path.EMOJI_CACHE)) {
                for (String name : names) {
                    // Only names from the resource array whose file exists after unpacking are
                    // listed, so names missing from the pack are skipped. mResId 0 marks these
                    // entries as file-based.
                    if (new File(Constants.Path.EMOJI_CACHE + name).isFile()) {
                        list.add(new CCPEmoji(name, name, 0));
                    }
                }
            }
        }
        mEmojis.put(type, list);
    }

    private static boolean unzip(String zip, String dir) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                File out = new File(dir, e.getName());
                // Directory entries are skipped, and so are entries whose canonical target lies
                // outside dir, so each file written lands inside dir.
                if (e.isDirectory() || !out.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                // The loop ends when read signals the end of the current entry, and getNextEntry
                // then moves to the next entry.
                for (int n; (n = in.read(buf)) > 0;) {
                    os.write(buf, 0, n);
                }
                os.close();
            }
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized List<CCPEmoji> getEmojiCache(int type) {
        return mEmojis.get(type);
    }

    public synchronized int getEmojiSize(int type) {
        List<CCPEmoji> list = mEmojis.get(type);
        return list == null ? 0 : list.size();
    }

    /** The drawable of a classical code, or 0. */
    public synchronized int getDrawableId(String code) {
        Integer id = mDrawables.get(code);
        return id == null ? 0 : id;
    }

    /** Classical codes, for matching in text. */
    public synchronized List<String> getCodes() {
        // Returns a copy, so callers can iterate while the map changes.
        return new ArrayList<String>(mDrawables.keySet());
    }

    /** Drops the GIF sets; the next initEmoji reads them again. */
    public synchronized void release() {
        // The classical set and the code map are kept.
        mEmojis.remove(SelfEmojiPanel.PANEL_TYPE_HONEY);
        mEmojis.remove(SelfEmojiPanel.PANEL_TYPE_CLOCK);
    }
}
