/*
 * Both calls pass back the request id and RequestInfo, letting one listener tell several requests
 * apart.
 */
package com.lannovo.alarm.cache;

import com.lannovo.alarm.cache.exception.CacheException;

/**
 * Told of the result of a request registered with CacheManager.
 */
public interface OnCacheListener {

    void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response);

    void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error);
}
