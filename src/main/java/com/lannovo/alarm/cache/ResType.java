/*
 * ThreadManager.sTypeMap ranks api 0, raw 1 and image 2.
 */
package com.lannovo.alarm.cache;

/**
 * Kind of resource a request fetches; decides how the result is translated and how long it is
 * cached.
 */
public enum ResType {
    api, image, raw
}
