// Stand-in for the Cloopen CCP SDK's VoiceUtil: file name helpers.
package com.hisun.phone.core.voice.util;

public final class VoiceUtil {

    private VoiceUtil() {
    }

    /**
     * "a/b.amr" gives "amr"; a name without a dot gives "".
     */
    public static String getExtensionName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && dot > fileName.lastIndexOf('/') ? fileName.substring(dot + 1) : "";
    }
}
