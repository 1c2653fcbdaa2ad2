/*
 * Builds remote media URLs by appending a file name to the image, audio or video base in
 * Constants.Url. Each image URL ends with a fixed "/type/simple/_p/WxH" size suffix for its
 * display use, from 120*120 heads to 1500*1500 full images. getRingFileUrl chooses between the
 * audio and video forms for a ring file.
 */
package com.lannovo.alarm.util;

import com.lannovo.alarm.Constants;

public class UrlHelper {

    public static String getHomeBannerImageUrl(String imageName) {
        return new StringBuilder(String.valueOf(Constants.Url.IMAGE)).append(imageName)
                .append("/type/simple/_p/640*200").toString();
    }

    public static String getListUserHeadImageUrl(String imageName) {
        return new StringBuilder(String.valueOf(Constants.Url.IMAGE)).append(imageName)
                .append("/type/simple/_p/120*120").toString();
    }

    public static String getListUserPhotoImageUrl(String imageName) {
        return new StringBuilder(String.valueOf(Constants.Url.IMAGE)).append(imageName)
                .append("/type/simple/_p/300*300").toString();
    }

    public static String getImageUrl(String imageName) {
        return new StringBuilder(String.valueOf(Constants.Url.IMAGE)).append(
                imageName).append("/type/simple/_p/1500*1500").toString();
    }

    private static String getAudioUrl(String recordFile) {
        StringBuilder sb = new StringBuilder(String.valueOf(Constants.Url.AUDIO)).append(recordFile)
                .append(".amr");
        return sb.toString();
    }

    private static String getVideoUrl(String recordFileName) {
        return new StringBuilder(String.valueOf(Constants.Url.VIDEO)).append(recordFileName).append(".mp4").toString();
    }

    public static String getRingFileUrl(String recordFile, String recordType) {
        if (recordFile != null && recordFile.startsWith("android.resource://")) {
            return recordFile;
        }
        String audioUrl;
        // Only recordType "V" means video: "abc" with "V" gives VIDEO + "abc.mp4", and any other
        // type gives AUDIO + "abc.amr".
        if (StringUtil.equals(recordType, "V")) {
            audioUrl = getVideoUrl(recordFile);
        } else {
            audioUrl = getAudioUrl(recordFile);
        }
        return audioUrl;
    }

}
