/*
 * Immutable name and value pair compared by content. Equality is null-safe on both fields and
 * holds against any NameValuePair implementation, so it can match pairs of other classes inside a
 * params list.
 */
package com.lannovo.alarm.cache;

import org.apache.http.NameValuePair;

import java.io.Serializable;

/**
 * Request parameter; serializable so a RequestInfo can travel in an Intent.
 */
public class BasicNameValuePair implements NameValuePair, Serializable {
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mValue;

    public BasicNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair other = (NameValuePair) o;
        return equal(mName, other.getName()) && equal(mValue, other.getValue());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Mixes both fields the way equals compares them, with 0 for null; for example, a null
        // name and a null value give 0.
        return (mName == null ? 0 : mName.hashCode()) * 31 + (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public String toString() {
        // Neither part is URL-encoded.
        return mName + "=" + mValue;
    }
}
