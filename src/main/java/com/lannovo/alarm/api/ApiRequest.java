/*
 * Builds request descriptors for the app's server API without sending anything. Each static
 * factory collects form fields as NameValuePair entries, then creates a RequestInfo of ResType.api
 * for one Constants.Url endpoint and chains an auth level, setUseCache, setExpires and the
 * parameter list onto it. Most factories read only their arguments, but a few pull current state
 * from the Account singleton, PreferenceManager or AlarmApplication at call time. Requests aimed
 * at Constants.Url.BASE choose their server operation through a "cmd" field, while the others are
 * told apart by their own URL.
 */
package com.lannovo.alarm.api;

import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.Constants;
import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.cache.BasicNameValuePair;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.ResType;
import com.lannovo.alarm.model.AccountInfo;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.PreferenceManager;
import com.lannovo.alarm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Final with a private constructor, so it serves only as a holder of static factories. Each call
 * builds a new RequestInfo and a fresh parameter list, and the class keeps no state of its own
 * between calls.
 */
public final class ApiRequest {

    /**
     * Private so no instance can be created; every member is reached statically.
     */
    private ApiRequest() {
    }

    /**
     * Maps an Alarm onto the ALARM_ADD form fields: the ring fields depend on ringToneType, times
     * go from milliseconds to whole seconds, and the seven weekday flags plus optional begin and
     * end times follow. The Alarm's fields are read without a null check, so the caller must pass
     * a non-null Alarm.
     */
    public static RequestInfo getAlarmAddRequest(final Alarm data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id field is fixed at "0" for every add request, whatever the Alarm holds.
        params.add(new BasicNameValuePair("id", "0"));
        // Type 0 sends a chosen ring, with its owner, its resource and its first tone id, and
        // isRand "0". Any other type sends neutral placeholders instead, with "0" ids and an empty
        // mediaSign, and isRand "1".
        if (data.ringToneType == 0) {
            params.add(new BasicNameValuePair("otherUserId", data.ringOwnerId));
            params.add(new BasicNameValuePair("mediaSign", data.ringResourceId));
            // Only the first entry of ringToneId is sent. A null or empty list falls back to "0",
            // so the otherId field is present in both branches.
            if (data.ringToneId != null && data.ringToneId.size() > 0) {
                params.add(new BasicNameValuePair("otherId", data.ringToneId.get(0)));
            } else {
                params.add(new BasicNameValuePair("otherId", "0"));
            }
            params.add(new BasicNameValuePair("isRand", "0"));
        } else {
            params.add(new BasicNameValuePair("otherUserId", "0"));
            params.add(new BasicNameValuePair("mediaSign", ""));
            params.add(new BasicNameValuePair("otherId", "0"));
            params.add(new BasicNameValuePair("isRand", "1"));
        }
        // Integer division drops the millisecond part, so an alarmTime of 90500 is sent as "90".
        params.add(new BasicNameValuePair("alarmTime", String.valueOf(data.alarmTime / 1000L)));
        // Each alarmWeekN flag is "1" when StringUtil.contains finds the digit N in periodDay and
        // "0" otherwise, so all seven fields are always sent. A periodDay in which only "1", "3"
        // and "5" are found yields 1,0,1,0,1,0,0 for weeks 1 to 7.
        params.add(new BasicNameValuePair("alarmWeek1", StringUtil.contains(data.periodDay, "1") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek2", StringUtil.contains(data.periodDay, "2") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek3", StringUtil.contains(data.periodDay, "3") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek4", StringUtil.contains(data.periodDay, "4") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek5", StringUtil.contains(data.periodDay, "5") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek6", StringUtil.contains(data.periodDay, "6") ? "1" : "0"));
        params.add(new BasicNameValuePair("alarmWeek7", StringUtil.contains(data.periodDay, "7") ? "1" : "0"));
        // periodDuration passes through StringUtil.makeSafe before it is sent, as templateType
        // does below.
        params.add(new BasicNameValuePair("alarmInterval", StringUtil.makeSafe(data.periodDuration)));

        // A begin time of zero or less counts as unset, and the beginTime field is then left out
        // rather than sent as "0". endTime below follows the same rule, and both are converted to
        // seconds the same way as alarmTime.
        if (data.timeBegin > 0) {
            params.add(new BasicNameValuePair("beginTime", String.valueOf(data.timeBegin / 1000L)));
        }
        if (data.timeEnd > 0) {
            params.add(new BasicNameValuePair("endTime", String.valueOf(data.timeEnd / 1000L)));
        }
        params.add(new BasicNameValuePair("tagName", StringUtil.makeSafe(data.templateType)));

        // Every factory ends this way: a RequestInfo of ResType.api for one endpoint, with the
        // parameter list attached in the chain. This one uses auth level 2, setUseCache(false) and
        // expiry -3, the combination most factories here share.
        return new RequestInfo(ResType.api, Constants.Url.ALARM_ADD)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Sends no parameters and targets GET_SETTING at auth level 3. The overload further down,
     * which takes a SettingType, instead sends a UserSettings.set command to BASE.
     */
    public static RequestInfo getSettingRequest() {
        return new RequestInfo(ResType.api, Constants.Url.GET_SETTING)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3);
    }
    
    public static RequestInfo getRingSampleRequest() {
        return new RequestInfo(ResType.api, Constants.Url.RING_SAMPLE)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3);
    }

    /**
     * The ring id travels under the key "sobj" here, unlike the "subjectId" key the other ring
     * requests use.
     */
    public static RequestInfo getShareUrlRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sobj", ringId));
        return new RequestInfo(ResType.api, Constants.Url.GET_SHARE_URL)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    /**
     * Carries no form fields; only the endpoint, auth level 2 and the cache and expiry settings
     * set it apart.
     */
    public static RequestInfo getUserCountRequest() {
        return new RequestInfo(ResType.api, Constants.Url.USER_COUNT)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3);
    }

    /**
     * No coordinates or other fields are added to this request; it carries only the endpoint and
     * its settings.
     */
    public static RequestInfo getUserUpdatePositionRequest() {
        return new RequestInfo(ResType.api, Constants.Url.USER_UPDATE_POSITION)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getFeedCountRequest() {
        return new RequestInfo(ResType.api, Constants.Url.FEED_COUNT)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3);
    }

    /**
     * Translates the caller's feed type into the server's code: 0 stays 0, 3 becomes 1, 2 stays 2
     * and 1 becomes 3. Any other value adds no type field, so the list goes out empty rather than
     * failing here.
     */
    public static RequestInfo getFeedListRequest(final int type) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // maps the client feed type to the server's type code
        if (0 == type) {
            params.add(new BasicNameValuePair("type", "0"));
        } else if (3 == type) {
            params.add(new BasicNameValuePair("type", "1"));
        } else if (2 == type) {
            params.add(new BasicNameValuePair("type", "2"));
        } else if (1 == type) {
            params.add(new BasicNameValuePair("type", "3"));
        }
        return new RequestInfo(ResType.api, Constants.Url.FEED_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Coordinates become text through String.valueOf, so they follow Double.toString. For example,
     * 116.4 becomes "116.4", and 0.0001 becomes "1.0E-4" in exponent form. Wrapping that string in
     * a StringBuilder and calling toString returns the same text. The keys "longtitude" and
     * "latitude" are sent exactly as spelled.
     */
    public static RequestInfo getFeedNearbyListRequest(final double longtitude, final double latitude) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("longtitude",
                new StringBuilder(String.valueOf(longtitude)).toString()));
        params.add(new BasicNameValuePair("latitude", new StringBuilder(String.valueOf(latitude))
                .toString()));
        return new RequestInfo(ResType.api, Constants.Url.FEED_NEARBY_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The userId field is optional and is added only when StringUtil.isNotEmpty accepts it. This
     * factory calls neither setUseCache nor setExpires, so RequestInfo's own defaults apply to it,
     * unlike the requests around it.
     */
    public static RequestInfo getHomeBannerRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (StringUtil.isNotEmpty(userId)) {
            params.add(new BasicNameValuePair("userId", userId));
        }
        return new RequestInfo(ResType.api, Constants.Url.HOME_BANNER)
                .setAuthLevel(3)
                .setParams(params);
    }

    /**
     * Sends the ring id as subjectId at auth level 3. getRingDetailRequest and
     * getRingDeleteRequest build the same single-field list and differ only in endpoint.
     */
    public static RequestInfo getRingRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.GET_RING)
                .setAuthLevel(3)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The sex argument is sent as given, with none of the fallback that getRingTagListRequest
     * applies.
     */
    public static RequestInfo getRingTopListRequest(final String sex) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sex", sex));
        return new RequestInfo(ResType.api, Constants.Url.RING_TOP_LIST)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    /**
     * Resolves the sex field in two steps. A stored "sex_filter" preference wins when it is
     * non-empty; otherwise the value is derived from the account's own sex.
     */
    public static RequestInfo getRingTagListRequest(final String tagName) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tagName", tagName));
        String sex = PreferenceManager.getInstance(AlarmApplication.getInstance()).getSharedString(
                "sex_filter", null);
        // Only an account sex equal to "M", as judged by StringUtil.equals, gives "F". Any other
        // value, such as "F" or "U", gives "M".
        if (StringUtil.isEmpty(sex)) {
            if (StringUtil.equals(Account.getInstance(AlarmApplication.getInstance()).getSex(), "M")) {
                sex = "F";
            } else {
                sex = "M";
            }
        }
        params.add(new BasicNameValuePair("sex", sex));
        return new RequestInfo(ResType.api, Constants.Url.RING_TAG_LIST)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    public static RequestInfo getRingTagTaListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.RING_TAG_TA_LIST)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3);
    }

    /**
     * Uses the same coordinate handling as getFeedNearbyListRequest, sent to RING_TAG_NEARBY_LIST
     * at auth level 3.
     */
    public static RequestInfo getRingTagNearbyListRequest(final double longtitude,
            final double latitude) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("longtitude",
                new StringBuilder(String.valueOf(longtitude)).toString()));
        params.add(new BasicNameValuePair("latitude", new StringBuilder(String.valueOf(latitude))
                .toString()));
        return new RequestInfo(ResType.api, Constants.Url.RING_TAG_NEARBY_LIST)
        .setAuthLevel(3)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    /**
     * No setAuthLevel call is made, so this request carries whatever auth level RequestInfo starts
     * with. getCommentListRequest targets the same RING_COMMENT_LIST endpoint but is keyed by
     * userId instead of subjectId.
     */
    public static RequestInfo getRingDetailCommentListRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_COMMENT_LIST)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    public static RequestInfo getRingDetailRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_DETAIL)
                .setAuthLevel(3)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Builds the same subjectId-only list as the detail request; only the RING_DELETE endpoint
     * differs.
     */
    public static RequestInfo getRingDeleteRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_DELETE)
                .setAuthLevel(3)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The list holds a single field, tagName. The literal tag "其他" is swapped for "万能" before
     * sending, and any other tag passes through unchanged.
     */
    public static RequestInfo getRingRandomListRequest(final String tagName,
            final String sex) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String tag = tagName;
        if (StringUtil.equals("其他", tagName)) {
            tag = "万能";
        }
        params.add(new BasicNameValuePair("tagName", tag));
        return new RequestInfo(ResType.api, Constants.Url.RING_RANDOM_LIST)
                .setAuthLevel(3)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * subjectId and content are always sent. The replytoId field, spelled with a lower-case t, is
     * added only when replyToId is non-empty, so a plain comment omits it.
     */
    public static RequestInfo getSendRingComment(final String ringId, final String content,
            final String replyToId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        params.add(new BasicNameValuePair("content", content));
        if (StringUtil.isNotEmpty(replyToId)) {
            params.add(new BasicNameValuePair("replytoId", replyToId));
        }
        return new RequestInfo(ResType.api, Constants.Url.RING_SEND_COMMENT)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    public static RequestInfo getRingAddLike(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_ADD_LIKE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Most fields come straight from the arguments, but content is always the literal "empty" and
     * bottle always "N". The type field is "V" when isVideo is true and "S" otherwise.
     */
    public static RequestInfo getPublishRequest(final String resourceName, String coverImageName,
            final String title,
            final boolean isVideo, final String tag, final double lon, final double lat) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("mediaSign", resourceName));
        params.add(new BasicNameValuePair("coverImageSign", coverImageName));
        params.add(new BasicNameValuePair("content", "empty"));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("type", isVideo ? "V" : "S"));
        params.add(new BasicNameValuePair("bottle", "N"));
        params.add(new BasicNameValuePair("tagName", tag));
        // Concatenating with "" yields the same text as String.valueOf, so 39.9 is sent as "39.9",
        // matching the nearby requests.
        params.add(new BasicNameValuePair("longtitude", "" + lon));
        params.add(new BasicNameValuePair("latitude", "" + lat));

        return new RequestInfo(ResType.api, Constants.Url.PUBLISH)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The current user's uid is read from the Account singleton. A uid that
     * StringUtil.isEmptyOrWhitespace rejects is sent as "0", so the userId field is never blank.
     */
    public static RequestInfo getTaListRequest() {
        Account account = Account.getInstance(AlarmApplication.getInstance());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", StringUtil.isEmptyOrWhitespace(account
                .getUid()) ? "0" : account.getUid()));
        return new RequestInfo(ResType.api, Constants.Url.TA_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Like the five factories after it, this one carries no fields and uses auth level 2 with the
     * shared cache and expiry settings, so the endpoint URL is the only difference among them.
     */
    public static RequestInfo getTaNearbyListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.TA_NEARBY_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getTaMeLikeListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.TA_ME_LIKE_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getTaLikeMeListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.TA_LIKE_ME_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getTaLikeBothListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.TA_LIKE_BOTH_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getRingFavListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.RING_FAV_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    public static RequestInfo getRingLikeListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.RING_LIKE_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * Applies the same uid fallback to "0" as getTaListRequest, sent to USER_VISIT_LIST.
     */
    public static RequestInfo getUserVisitListRequest() {
        Account account = Account.getInstance(AlarmApplication.getInstance());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", StringUtil.isEmptyOrWhitespace(account
                .getUid()) ? "0" : account.getUid()));
        return new RequestInfo(ResType.api, Constants.Url.USER_VISIT_LIST)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    /**
     * Adding and removing a favourite build identical subjectId lists; the endpoint alone decides
     * which action is requested.
     */
    public static RequestInfo getRingAddFavRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_ADD_FAV)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    public static RequestInfo getRingRemoveFavRequest(final String ringId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subjectId", ringId));
        return new RequestInfo(ResType.api, Constants.Url.RING_REMOVE_FAV)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * This version has no limit field. The overload below sends the same BLACKLIST_LIST request
     * with a limit passed as a string exactly as given.
     */
    public static RequestInfo getBlacklistListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.BLACKLIST_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }
    
    public static RequestInfo getBlacklistListRequest(final String limit) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("limit", limit));
        return new RequestInfo(ResType.api, Constants.Url.BLACKLIST_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Add and remove both send the target under otherUserId; the endpoint alone tells them apart.
     */
    public static RequestInfo getBlacklistAddRequest(final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("otherUserId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.BLACKLIST_ADD)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    public static RequestInfo getBlacklistRemoveRequest(final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("otherUserId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.BLACKLIST_REMOVE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * userId is sent as given, with no empty check, unlike getHomeBannerRequest.
     */
    public static RequestInfo getUserRecordListRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        return new RequestInfo(ResType.api, Constants.Url.RECORD_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Holds the wire names for the settings that getSettingRequest(SettingType, String) can write.
     * getType returns the string placed in its type field, so ANTI_HARASS sends "antiHarass".
     */
    public enum SettingType {
        MSG_PUSH("msgPush"), MSG_PUSH_SOUND("msgPushSound"), ANTI_HARASS("antiHarass");

        private SettingType(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        /**
         * Set once in the constructor and only read afterwards through getType.
         */
        private String mType;
    }

    /**
     * From here on, requests go to Constants.Url.BASE and name the server operation in a "cmd"
     * field, so the cmd string, not the URL, selects what runs. The userId argument is sent under
     * friendlyName.
     */
    public static RequestInfo getCreateSubAccountRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "CCP.createSubAccount"));
        params.add(new BasicNameValuePair("friendlyName", userId));
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Uses the same cmd-based routing, but here userId keeps its own key.
     */
    public static RequestInfo getQuerySubAccountRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "CCP.querySubAccount"));
        params.add(new BasicNameValuePair("userId", userId));
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Uses auth level 1, lower than the level 2 of its neighbours. The type is sent as its decimal
     * text, so 5 becomes "5".
     */
    public static RequestInfo getPunishRequest(final int type) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "Letter.getPunish"));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(1)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The parameter list holds just cmd and receiverId, the latter taken from targetUserId.
     */
    public static RequestInfo getCheckAuthRequest(final String userId, final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "Letter.checkAuth"));
        params.add(new BasicNameValuePair("receiverId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * status and idCompare are optional. TextUtils.isEmpty treats both null and "" as absent, so
     * such values leave the field out instead of sending it blank.
     */
    public static RequestInfo getCommentsCountByUserRequest(final String userId,
            final String status, final String idCompare) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "SubjectComment.getCountBySubjectOwner"));
        params.add(new BasicNameValuePair("subjectOwnerUserId", userId));
        if (!TextUtils.isEmpty(status)) {
            params.add(new BasicNameValuePair("status", status));
        }
        if (!TextUtils.isEmpty(idCompare)) {
            params.add(new BasicNameValuePair("idCompare", idCompare));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Each of the four optional fields is added only when non-empty, in the order offset, limit,
     * status, idCompare. offset and limit are strings here, so paging values must be formatted by
     * the caller.
     */
    public static RequestInfo getCommentsByUserRequest(final String userId, final String offset,
            final String limit, final String status, final String idCompare) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "Alarm.getCommentListByOwner"));
        params.add(new BasicNameValuePair("subjectOwnerUserId", userId));
        if (!TextUtils.isEmpty(offset)) {
            params.add(new BasicNameValuePair("offset", offset));
        }
        if (!TextUtils.isEmpty(limit)) {
            params.add(new BasicNameValuePair("limit", limit));
        }
        if (!TextUtils.isEmpty(status)) {
            params.add(new BasicNameValuePair("status", status));
        }
        if (!TextUtils.isEmpty(idCompare)) {
            params.add(new BasicNameValuePair("idCompare", idCompare));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The single id goes under the plural key ids.
     */
    public static RequestInfo getDeleteCommentRequest(final String id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "SubjectComment.mdelete"));
        params.add(new BasicNameValuePair("ids", id));
        return new RequestInfo(ResType.api, Constants.Url.BASE).setParams(params)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * Only cmd is always present; idCompare is added when non-empty.
     */
    public static RequestInfo getNoticesCountByUserRequest(final String idCompare) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "SubjectMessage.getCountByOwnerUserId"));
        if (!TextUtils.isEmpty(idCompare)) {
            params.add(new BasicNameValuePair("idCompare", idCompare));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Handles optional fields the same way as getCommentsByUserRequest but sends no owner id
     * field; the list holds cmd plus whichever of the four values are non-empty.
     */
    public static RequestInfo getNoticesByUserRequest(final String offset,
            final String limit, final String status, final String idCompare) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "SubjectMessage.getListByOwnerUserId"));
        if (!TextUtils.isEmpty(offset)) {
            params.add(new BasicNameValuePair("offset", offset));
        }
        if (!TextUtils.isEmpty(limit)) {
            params.add(new BasicNameValuePair("limit", limit));
        }
        if (!TextUtils.isEmpty(status)) {
            params.add(new BasicNameValuePair("status", status));
        }
        if (!TextUtils.isEmpty(idCompare)) {
            params.add(new BasicNameValuePair("idCompare", idCompare));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Returns null instead of a request when type is null or settings is null or empty, so callers
     * must check the result before using it. For example, (MSG_PUSH, "1") yields cmd
     * UserSettings.set, type msgPush and settings 1.
     */
    public static RequestInfo getSettingRequest(final SettingType type, final String settings) {
        if (type != null && !TextUtils.isEmpty(settings)) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("cmd", "UserSettings.set"));
            params.add(new BasicNameValuePair("type", type.getType()));
            params.add(new BasicNameValuePair("settings", settings));
            return new RequestInfo(ResType.api, Constants.Url.BASE).setParams(params)
                    .setAuthLevel(2)
                    .setUseCache(false).setExpires(-3);
        }
        return null;
    }

    /**
     * bdUserId is sent under xgUserId and deviceType is fixed to "android". version is read from
     * AlarmApplication at call time, so the application instance must already exist.
     */
    public static RequestInfo getXgTokenRequest(final String userId, final String bdUserId,
            final String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "UserPush.addxg"));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("xgUserId", bdUserId));
        params.add(new BasicNameValuePair("xgToken", token));
        params.add(new BasicNameValuePair("deviceType", "android"));
        params.add(new BasicNameValuePair("version", AlarmApplication.getInstance().getVersionName()));
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setParams(params).setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * targetUserId is sent as opUserId. targetId is optional and is left out when it is null or
     * empty.
     */
    public static RequestInfo getMagicEmojiRequest(final String targetUserId, final String type, final String targetId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "SubjectMessage.addExpression"));
        params.add(new BasicNameValuePair("opUserId", targetUserId));
        params.add(new BasicNameValuePair("type", type));
        if (!TextUtils.isEmpty(targetId)) {
            params.add(new BasicNameValuePair("targetId", targetId));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setParams(params).setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * Uses auth level 0, the lowest in this class, and type is optional.
     */
    public static RequestInfo getServerRequest(final String type) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "Alarm.getServer"));
        if (!TextUtils.isEmpty(type)) {
            params.add(new BasicNameValuePair("type", type));
        }
        return new RequestInfo(ResType.api, Constants.Url.BASE)
                .setParams(params).setAuthLevel(0)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * The sex field is read from the Account singleton at call time, with no fallback for empty
     * values.
     */
    public static RequestInfo getSelectAlarmRingListRequest() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String sex = Account.getInstance(AlarmApplication.getInstance()).getSex();
        params.add(new BasicNameValuePair("sex", sex));
        return new RequestInfo(ResType.api, Constants.Url.SELECT_ALARM_RING_LIST)
                .setAuthLevel(3).setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Targets the same endpoint as getRingDetailCommentListRequest, but keyed by userId and at
     * auth level 3.
     */
    public static RequestInfo getCommentListRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        return new RequestInfo(ResType.api, Constants.Url.RING_COMMENT_LIST)
                .setAuthLevel(3).setUseCache(false)
                .setExpires(-3).setParams(params);
    }
    
    /**
     * The photo list, remove and add factories each send a single field: the user id, the photo
     * id, or the image's resource name under imageSign.
     */
    public static RequestInfo getUserPhotoListRequest(final String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        return new RequestInfo(ResType.api, Constants.Url.USER_PHOTO_LIST)
        .setAuthLevel(2).setUseCache(false)
        .setExpires(-3).setParams(params);
    }
    
    public static RequestInfo getUserPhotoRemoveRequest(final String id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        return new RequestInfo(ResType.api, Constants.Url.USER_PHOTO_REMOVE)
        .setAuthLevel(2).setUseCache(false)
        .setExpires(-3).setParams(params);
    }
    
    public static RequestInfo getUserPhotoAddRequest(final String resourceName) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("imageSign", resourceName));
        return new RequestInfo(ResType.api, Constants.Url.USER_PHOTO_ADD)
        .setAuthLevel(2).setUseCache(false)
        .setExpires(-3).setParams(params);
    }

    /**
     * Builds the registration form from a third-party login. The token, its expiry and the
     * third-party uid come straight from accountInfo, and no setAuthLevel call is made.
     */
    public static RequestInfo getRegistryRequest(final AccountInfo accountInfo) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accessToken", accountInfo.mToken));
        params.add(new BasicNameValuePair("accessTokenExpire", String.valueOf(accountInfo.mExpired)));
        // Login type 3 maps to "QQ", 2 to "SINA", and every other value, 0 and 1 included, to
        // "WX", so thirdType is always sent.
        if (accountInfo.mLoginType == 3) {
            params.add(new BasicNameValuePair("thirdType", "QQ"));
        } else if (accountInfo.mLoginType == 2) {
            params.add(new BasicNameValuePair("thirdType", "SINA"));
        } else {
            params.add(new BasicNameValuePair("thirdType", "WX"));
        }
        params.add(new BasicNameValuePair("thirdId", accountInfo.mUid));
        params.add(new BasicNameValuePair("nickName", StringUtil.makeSafe(accountInfo.mNickName)));
        final String sex = Account.getInstance(AlarmApplication.getInstance()).getSex();
        // Sex is sent only when it is non-empty and not "U". The value added comes from a second
        // getSex call on the Account singleton.
        if (StringUtil.isNotEmpty(sex) && !StringUtil.equals(sex, "U")) {
            params.add(new BasicNameValuePair("sex", Account.getInstance(AlarmApplication.getInstance()).getSex()));
        }
        params.add(new BasicNameValuePair("thirdHeadImageUrl", StringUtil.makeSafe(accountInfo.mHeadUrl)));
        return new RequestInfo(ResType.api, Constants.Url.REGISTRY)
                .setUseCache(false).setExpires(-3).setParams(params);
    }

    /**
     * Numbers become text by concatenation, so a birth year of 1990 becomes "1990". hobby is the
     * only field set on the new UserExInfo, which GsonUtil.toJson turns into one JSON string sent
     * under exInfo.
     */
    public static RequestInfo getSaveUserRequest(final User user) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", user.mUserId));
        params.add(new BasicNameValuePair("selfDescription", user.mSign));
        params.add(new BasicNameValuePair("birthYear", "" + user.mBirthYear));
        params.add(new BasicNameValuePair("nickName", user.mNickName));
        params.add(new BasicNameValuePair("horoscope", "" + user.mHoroscope));

        final UserExInfo exInfo = new UserExInfo();
        exInfo.hobby = user.mHobby;
        params.add(new BasicNameValuePair("exInfo", GsonUtil.toJson(exInfo)));

        return new RequestInfo(ResType.api, Constants.Url.USER_INFO_SAVE)
                .setAuthLevel(2).setUseCache(false).setExpires(-3).setParams(params);
    }

    /**
     * This request, getSaveUserRequest and getSaveUserHeadRequest all target USER_INFO_SAVE with
     * userId plus a different set of fields.
     */
    public static RequestInfo getSaveUserSexRequest(final String userId, final String sex) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("sex", sex));
        return new RequestInfo(ResType.api, Constants.Url.USER_INFO_SAVE)
                .setAuthLevel(2).setUseCache(false).setExpires(-3).setParams(params);
    }

    public static RequestInfo getSaveUserHeadRequest(final String userId,
            final String userHeadImageResource) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("headImageSign", userHeadImageResource));
        return new RequestInfo(ResType.api, Constants.Url.USER_INFO_SAVE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * The relation, add and remove factories all send ownerUserId and otherUserId; only the
     * endpoint differs.
     */
    public static RequestInfo getUserLikeRelationRequest(final String userId, final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ownerUserId", userId));
        params.add(new BasicNameValuePair("otherUserId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.USER_LIKE_RELATION)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }
    
    public static RequestInfo getUserLikeAddRequest(final String userId, final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ownerUserId", userId));
        params.add(new BasicNameValuePair("otherUserId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.USER_LIKE_ADD)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }
    
    public static RequestInfo getUserLikeRemoveRequest(final String userId, final String targetUserId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ownerUserId", userId));
        params.add(new BasicNameValuePair("otherUserId", targetUserId));
        return new RequestInfo(ResType.api, Constants.Url.USER_LIKE_REMOVE)
        .setAuthLevel(2)
        .setUseCache(false).setExpires(-3)
        .setParams(params);
    }

    /**
     * The subjectId argument is sent under targetId, with targetType and reportType passed through
     * unchanged.
     */
    public static RequestInfo getReportRequest(final String subjectId, final String targetType,
            final String reportType) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("targetId", subjectId));
        params.add(new BasicNameValuePair("targetType", targetType));
        params.add(new BasicNameValuePair("reportType", reportType));
        return new RequestInfo(ResType.api, Constants.Url.REPORT)
                .setAuthLevel(3)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * alarmTime is in milliseconds and is cut to whole seconds by integer division, so 1999
     * becomes "1". isRandom maps to an isRand value of "1" or "0".
     */
    public static RequestInfo getAlarmHistoryAddRequest(final String ringOwnerUserId,
            final String ringId, final long alarmTime, final String tagName, final boolean isRandom) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("otherUserId", ringOwnerUserId));
        params.add(new BasicNameValuePair("subjectId", ringId));
        params.add(new BasicNameValuePair("alarmTime", String.valueOf(alarmTime / 1000)));
        params.add(new BasicNameValuePair("tagName", tagName));
        params.add(new BasicNameValuePair("subjectId", ringId));
        params.add(new BasicNameValuePair("isRand", isRandom ? "1" : "0"));
        return new RequestInfo(ResType.api, Constants.Url.ALARM_HISTORY_ADD)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

    /**
     * Sends no fields, like the parameterless list requests above.
     */
    public static RequestInfo getAlarmHistoryListRequest() {
        return new RequestInfo(ResType.api, Constants.Url.ALARM_HISTORY_LIST)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3);
    }

    /**
     * The id goes under the plural key ids, as in getDeleteCommentRequest.
     */
    public static RequestInfo getAlarmHistoryRemoveRequest(final String id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ids", id));
        return new RequestInfo(ResType.api, Constants.Url.ALARM_HISTORY_REMOVE)
                .setAuthLevel(2)
                .setUseCache(false).setExpires(-3)
                .setParams(params);
    }

	/**
	 * Fetches by userId at auth level 3, with the same cache and expiry settings as most requests
	 * here.
	 */
	public static RequestInfo getUserInfoRequest(final String userId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		return new RequestInfo(ResType.api, Constants.Url.USER_INFO)
				.setAuthLevel(3).setUseCache(false)
				.setExpires(-3).setParams(params);
	}
}
