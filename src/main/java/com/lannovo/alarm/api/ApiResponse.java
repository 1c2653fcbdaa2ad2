/*
 * Turns raw JSON response strings from the server into typed model objects through GsonUtil, with
 * one static method per response kind. Each method builds a TypeToken so that the generic wrapper
 * (Item, ItemList or UserPhotoItemList) keeps its element type at runtime. Each method also
 * catches every Throwable, so a bad payload is logged with its full text and reported as null, or
 * as "" or 0 for the two methods that read Response.res. Some parsers first pass the text through
 * mock to drop an empty ext array. The class holds no state and cannot be instantiated.
 */
package com.lannovo.alarm.api;

import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.ccp.model.Response;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Feed;
import com.lannovo.alarm.model.FeedCount;
import com.lannovo.alarm.model.HomeBanner;
import com.lannovo.alarm.model.ImageUploadResponse;
import com.lannovo.alarm.model.Item;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.MediaUploadResponse;
import com.lannovo.alarm.model.RegisterResponse;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.model.ServerSetting;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.model.UserCount;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.model.UserPhotoAddResponse;
import com.lannovo.alarm.model.UserPhotoItemList;
import com.lannovo.alarm.util.GsonUtil;
import com.lannovo.alarm.util.MyLog;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ApiResponse {

    /**
     * Private because the class only offers static parsers.
     */
    private ApiResponse() {
    }

    /**
     * 获取服务器提供的铃声列表
     * 
     * @param jsonResult
     * @return
     */
    public static Item<List> getRingSampleList(String jsonResult) {
        // Starts as null so every failure path returns null.
        Item<List> item = null;
        try {
            // The anonymous TypeToken subclass keeps the generic argument of Item<List> at
            // runtime, which Item.class alone would lose; the raw List still gives no element
            // type, unlike getRingList, which binds its elements to Ring.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<List>>() {
            }.getType());
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as a null input or a bad cast; the full
            // input is logged first, then the message with its stack trace.
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取服务器设置
     *
     * @param jsonResult
     * @return
     */
    public static Item<ServerSetting> getServerSetting(String jsonResult) {
        Item<ServerSetting> item = null;
        try {
            // Same pattern as above, with ServerSetting as the payload type; callers get null when
            // parsing fails.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<ServerSetting>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取一些分享链接
     *
     * @param jsonResult
     * @return
     */
    public static Item<String> getShareUrlList(String jsonResult) {
        Item<String> item = null;
        try {
            // Item<String> types the payload as a single string rather than an object.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<String>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取Home页一些广告图片
     * 
     * @param jsonResult
     * @return
     */
    public static ItemList<HomeBanner> getHomeBannerList(String jsonResult) {
        ItemList<HomeBanner> item = null;
        try {
            // ItemList is the list wrapper, with each element bound to HomeBanner.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<ItemList<HomeBanner>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取用户相片
     * 
     * @param jsonResult
     * @return
     */
    public static UserPhotoItemList<UserPhoto> getUserPhotoList(String jsonResult) {
        UserPhotoItemList<UserPhoto> item = null;
        try {
            // Uses the photo-specific list wrapper UserPhotoItemList rather than ItemList.
            item = GsonUtil.fromJson(jsonResult,
                    new TypeToken<UserPhotoItemList<UserPhoto>>() {
                    }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取用户信息
     * 
     * @param jsonResult
     * @return
     */
    public static Item<User> getUser(String jsonResult) {
        Item<User> item = null;
        try {
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<User>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 添加用户相片响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<UserPhotoAddResponse> getUserPhotoAddResponse(String jsonResult) {
        Item<UserPhotoAddResponse> item = null;
        try {
            // mock strips an empty ext array before parsing, but the error log still shows the
            // unmodified input; a null input makes replace throw, which the catch turns into null.
            item = GsonUtil.fromJson(mock(jsonResult),
                    new TypeToken<Item<UserPhotoAddResponse>>() {
                    }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取用户统计信息
     * 
     * @param jsonResult
     * @return
     */
    public static Item<UserCount> getUserCountResponse(String jsonResult) {
        Item<UserCount> item = null;
        try {
            // Also passes through mock, like the photo-add, image-upload, feed-count, comment and
            // ring-list parsers.
            item = GsonUtil.fromJson(mock(jsonResult), new TypeToken<Item<UserCount>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 解析关于新闹钟的响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<Ring> getRingDetail(String jsonResult) {
        Item<Ring> item = null;
        try {
            // Parses without mock, so an empty ext array reaches Gson unchanged.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<Ring>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 解析动态详情的响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<Feed> getFeedDetail(String jsonResult) {
        Item<Feed> item = null;
        try {
            // Feed detail is parsed without mock.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<Feed>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 获取上传媒体文件后的响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<MediaUploadResponse> getMediaUploadResponse(String jsonResult) {
        Item<MediaUploadResponse> item = null;
        try {
            // Unlike getImageUploadResponse, this upload parser does not apply mock.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<MediaUploadResponse>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 官网上传图片的响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<ImageUploadResponse> getImageUploadResponse(String jsonResult) {
        Item<ImageUploadResponse> item = null;
        try {
            // Applies mock, so an empty ext array followed by a comma is removed before parsing.
            item = GsonUtil.fromJson(mock(jsonResult),
                    new TypeToken<Item<ImageUploadResponse>>() {
                    }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 官网注册的响应
     * 
     * @param jsonResult
     * @return
     */
    public static Item<RegisterResponse> getRegisterResponse(String jsonResult) {
        Item<RegisterResponse> item = null;
        try {
            // The registration result is read straight from the text, without mock.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<RegisterResponse>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * 添加取消喜欢
     * 
     * @param jsonResult
     * @return
     */
    public static Item<String> getUserLikeRelationResponse(String jsonResult) {
        Item<String> item = null;
        try {
            // Parsed exactly as getShareUrlList, with an Item<String> shape.
            item = GsonUtil.fromJson(jsonResult, new TypeToken<Item<String>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    /**
     * Unwraps the Item and returns only its result field: null when parsing fails or yields no
     * object, and also null when result itself is absent.
     */
    public static CreateSubAccount.SubAccount getCreateSubAccountResponse(String jsonResult) {
        try {
            Item<CreateSubAccount.SubAccount> item = GsonUtil.fromJson(jsonResult,
                    new TypeToken<Item<CreateSubAccount.SubAccount>>() {
                    }.getType());
            if (item != null) {
                return item.result;
            }
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return null;
    }

    // 去掉空的 "ext" 数组字段后再解析
    private static String mock(String json) {
        // Removes every literal "ext":[], sequence, e.g. {"code":0,"ext":[],"result":{}} becomes
        // {"code":0,"result":{}}; an ext array that is last in its object has no trailing comma
        // and is left in place, as is a non-empty one.
        return json.replace("\"ext\":[],", "");
    }

    public static String getPunishResponse(String jsonResult) {
        try {
            // Reads the plain Response envelope, not Item.
            Response response = GsonUtil.fromJson(jsonResult, new TypeToken<Response>() {
            }.getType());
            if (response != null) {
                // res must already be a String, since any other type throws ClassCastException;
                // parse or cast failures return an empty string, while a null res is returned as
                // null.
                return (String) response.res;
            }
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return "";
    }

    public static Integer getNewCommentsCountResponse(String jsonResult) {
        try {
            Response response = GsonUtil.fromJson(jsonResult, new TypeToken<Response>() {
            }.getType());
            if (response != null) {
                // JSON numbers held as Double are truncated, e.g. 3.0 gives 3; a null res throws
                // NullPointerException in intValue and a non-Double throws ClassCastException, and
                // both are caught to return 0.
                Double d = (Double) response.res;
                return d.intValue();
            }
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return 0;
    }

    public static Item<FeedCount> getFeedCount(String jsonResult) {
        Item<FeedCount> item = null;
        try {
            // Feed counts pass through mock before parsing.
            item = GsonUtil.fromJson(mock(jsonResult), new TypeToken<Item<FeedCount>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    public static Item<Comment> getComment(String jsonResult) {
        Item<Comment> item = null;
        try {
            // The comment payload is also cleaned by mock.
            item = GsonUtil.fromJson(mock(jsonResult), new TypeToken<Item<Comment>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

    public static ItemList<Ring> getRingList(String jsonResult) {
        ItemList<Ring> item = null;
        try {
            // Elements are bound to Ring, unlike the raw list in getRingSampleList.
            item = GsonUtil.fromJson(mock(jsonResult), new TypeToken<ItemList<Ring>>() {
            }.getType());
        } catch (Throwable e) {
            MyLog.logE("parse json error:" + jsonResult);
            MyLog.logE(e.getMessage(), e);
        }
        return item;
    }

}
