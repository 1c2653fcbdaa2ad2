/*
 * Exposes the string "cache" as TAG to implementing or importing classes.
 */
package com.lannovo.alarm.cache;

public interface CacheConstants {
    String TAG = "cache";
}
