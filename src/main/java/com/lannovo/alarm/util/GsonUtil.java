package com.lannovo.alarm.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public final class GsonUtil {
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    private GsonUtil() {}

    public static <T> String toJson(T src) {
        return gson.toJson(src);
    }

    public static String toJson(Map<String, ?> map) {
        return gson.toJson(map);
    }

    @SuppressWarnings("unchecked")
    public static <T> String toJson(List<T> list) {
        return gson.toJson(list);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            MyLog.logE("json can not convert to " + classOfT.getName(), e);
        }

        return null;
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            MyLog.logE("json can not convert to " + type.getClass().getName(), e);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonToList(String json, Type typeOfT) {
        try {
            return (List<T>) gson.fromJson(json, typeOfT);
        } catch (Exception e) {
            MyLog.logE("json can not convert to " + typeOfT.getClass().getName(), e);
        }

        return null;
    }

    public static <T> T fromJson(JsonReader json, Type typeOfT) {
        try {
            return gson.fromJson(json, typeOfT);
        } catch (Exception e) {
            MyLog.logE("json can not convert to " + typeOfT.getClass().getName(), e);
        }

        return null;
    }

    public static <T> T fromJsonByAssets(Context context, String fileName, Type typeOfT) {
        return fromJson(getJsonReaderFromAssets(context, fileName), typeOfT);
    }

    public static JsonReader getJsonReaderFromAssets(Context context, String fileName) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open(fileName),
                    Charset.forName("UTF-8")));
            return reader;
        } catch (Exception e) {
            MyLog.logE(e.getMessage(), e);
        }
        return null;
    }
}
