/*
 * Holds the server API endpoint strings and the folders the app uses on external storage. Url
 * builds each address by joining a host with a path. The request endpoints add a command name such
 * as User.getInfo to a shared prefix that ends in cmd=. Path puts every folder under one root on
 * the external storage directory, read when Path is first loaded.
 */
package com.lannovo.alarm;

import android.os.Environment;

/**
 * Server addresses and local folders.
 */
public final class Constants {

    /**
     * Private so the class is never instantiated and holds only static values.
     */
    private Constants() {}

    /**
     * The final fields here are joined only from constant strings, so Java treats them as
     * compile-time constants and copies their values into every class that uses them; a change to
     * BASE_HOST means rebuilding those users. The non-final fields are ordinary statics that code
     * may reassign at run time.
     */
    public static final class Url {
        /** Default server host; the saved preference key_server_host takes its place. */
        public static final String BASE_HOST = "http://localhost:8080";
        public static final String BASE_CDN_HOST = "http://localhost:8080";
        /** Set at run time to send every request to another host. */
        public static String BASE_DEBUG_HOST = "";

        /**
         * Ends with ? so callers append the query parameters themselves.
         */
        public static String BASE = BASE_HOST + "/s/api?";
        /**
         * Media and emoji downloads use the CDN host rather than BASE_HOST; callers append a file
         * name to AUDIO, IMAGE and VIDEO.
         */
        public static String AUDIO = BASE_CDN_HOST + "/s/audio/";
        public static String IMAGE = BASE_CDN_HOST + "/s/img/";
        public static String VIDEO = BASE_CDN_HOST + "/s/video/";
        public static String EMOJI_HONEY_DOWNLOAD_URL = BASE_CDN_HOST + "/download/emoji/honey.zip";
        public static String EMOJI_ALARM_DOWNLOAD_URL = BASE_CDN_HOST + "/download/emoji/alarm.zip";

        /**
         * Private prefix; every command constant below is this plus Module.method, so USER_INFO
         * ends in cmd=User.getInfo.
         */
        private static final String API = BASE_HOST + "/s/api?cmd=";

        /**
         * Uploads go to plain paths outside the cmd= API.
         */
        public static final String IMAGE_UPLOAD = BASE_HOST + "/s/upload/image";
        public static final String MEDIA_UPLOAD = BASE_HOST + "/s/upload/media";

        public static final String REGISTRY = API + "User.registry";
        public static final String USER_INFO = API + "User.getInfo";
        public static final String USER_INFO_SAVE = API + "User.saveInfo";
        public static final String USER_COUNT = API + "User.getCount";
        public static final String USER_UPDATE_POSITION = API + "User.updatePosition";
        public static final String USER_PHOTO_ADD = API + "UserPhoto.add";
        public static final String USER_PHOTO_LIST = API + "UserPhoto.getList";
        public static final String USER_PHOTO_REMOVE = API + "UserPhoto.remove";
        public static final String USER_VISIT_LIST = API + "UserVisit.getList";
        public static final String USER_LIKE_ADD = API + "UserLike.add";
        public static final String USER_LIKE_REMOVE = API + "UserLike.remove";
        public static final String USER_LIKE_RELATION = API + "UserLike.getRelation";
        public static final String BLACKLIST_ADD = API + "Blacklist.add";
        public static final String BLACKLIST_LIST = API + "Blacklist.getList";
        public static final String BLACKLIST_REMOVE = API + "Blacklist.remove";
        public static final String TA_LIST = API + "Ta.getList";
        public static final String TA_NEARBY_LIST = API + "Ta.getNearbyList";
        public static final String TA_ME_LIKE_LIST = API + "Ta.getMeLikeList";
        public static final String TA_LIKE_ME_LIST = API + "Ta.getLikeMeList";
        public static final String TA_LIKE_BOTH_LIST = API + "Ta.getLikeBothList";

        /**
         * The Subject module commands back the constants named RING, so constant names and server
         * module names differ.
         */
        public static final String PUBLISH = API + "Subject.publish";
        public static final String GET_RING = API + "Subject.get";
        public static final String RING_DETAIL = API + "Subject.getDetail";
        public static final String RING_DELETE = API + "Subject.delete";
        public static final String RING_TOP_LIST = API + "Subject.getTopList";
        public static final String RING_TAG_LIST = API + "Subject.getTagList";
        public static final String RING_TAG_TA_LIST = API + "Subject.getTagTaList";
        public static final String RING_TAG_NEARBY_LIST = API + "Subject.getTagNearbyList";
        public static final String RING_RANDOM_LIST = API + "Subject.getRandomList";
        public static final String SELECT_ALARM_RING_LIST = API + "Subject.getSelectList";
        public static final String RECORD_LIST = API + "Subject.getRecordList";
        public static final String RING_SAMPLE = API + "Subject.getSample";
        public static final String RING_ADD_LIKE = API + "SubjectLike.add";
        public static final String RING_LIKE_LIST = API + "SubjectLike.getList";
        public static final String RING_ADD_FAV = API + "SubjectFavo.add";
        public static final String RING_REMOVE_FAV = API + "SubjectFavo.remove";
        public static final String RING_FAV_LIST = API + "SubjectFavo.getList";
        public static final String RING_SEND_COMMENT = API + "SubjectComment.add";
        public static final String RING_COMMENT_LIST = API + "SubjectComment.getList";
        public static final String REPORT = API + "Report.add";
        public static final String GET_SHARE_URL = API + "Share.getUrl";
        public static final String HOME_BANNER = API + "Banner.getList";
        public static final String GET_SETTING = API + "Setting.get";

        public static final String ALARM_ADD = API + "Alarm.add";
        public static final String ALARM_HISTORY_ADD = API + "AlarmHistory.add";
        public static final String ALARM_HISTORY_LIST = API + "AlarmHistory.getList";
        public static final String ALARM_HISTORY_REMOVE = API + "AlarmHistory.remove";

        public static final String FEED_COUNT = API + "Feed.getCount";
        public static final String FEED_LIST = API + "Feed.getList";
        public static final String FEED_NEARBY_LIST = API + "Feed.getNearbyList";
    }

    /**
     * ROOT is computed once, when Path is first used, from
     * Environment.getExternalStorageDirectory(); every folder below is a subfolder of it.
     */
    public static final class Path {
        private static final String ROOT =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/lannovo/alarm";

        public static final String CACHE = ROOT + "/cache";
        public static final String CCP_IMAGE = ROOT + "/ccp/image";
        public static final String CCP_VOICE = ROOT + "/ccp/voice";
        /**
         * Unlike the other folders this one ends with /, so a file name can be appended directly;
         * EMOJI_HONEY is a folder inside it.
         */
        public static final String EMOJI_CACHE = ROOT + "/emoji/";
        public static final String EMOJI_HONEY = ROOT + "/emoji/honey";
        public static final String RECORD_RADIO = ROOT + "/record";
        public static final String TEMP = ROOT + "/temp";
    }
}
