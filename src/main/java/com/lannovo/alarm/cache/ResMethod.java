/*
 * get puts parameters in the URL query; post leaves the URL unchanged.
 */
package com.lannovo.alarm.cache;

public enum ResMethod {
    get, post
}
