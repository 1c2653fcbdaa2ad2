package com.lannovo.alarm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
