/*
 * Plain record of one cache entry: its row id, content file path and timestamps.
 */
package com.lannovo.alarm.cache;

public final class CacheInfo {
    
    int id;
    /** 缓存的内容文件 */
    String filePath;
    /** 所请求的最后访问时间 */
    long accessTime;
    /** 过期时间 */
    long expires;
    /** 更新时间 */
    long updateTime;

}
