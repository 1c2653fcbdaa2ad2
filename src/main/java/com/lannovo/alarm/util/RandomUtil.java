/*
 * Static helpers that draw random values from one shared java.util.Random, seeded with the uptime
 * in milliseconds when the class loads. A separate helper gives a UUID-based random string.
 */
package com.lannovo.alarm.util;

import android.os.SystemClock;

import java.util.Random;
import java.util.UUID;

public final class RandomUtil {
    private RandomUtil() {
    }

    /**
     * 随机数生成器。
     */
    private static final Random sRandom;

    static {
        sRandom = new Random(SystemClock.uptimeMillis());
    }

    public static String randomString() {
        // Uses UUID's own random source rather than sRandom and yields a 36-character hyphenated
        // string.
        return UUID.randomUUID().toString();
    }

    public static long randomLong() {
        return sRandom.nextLong();
    }

    public static long randomPositiveLong() {
        return Math.abs(randomLong());
    }

    public static int randomInt() {
        return sRandom.nextInt();
    }

    public static int randomInt(final int n) {
        // Returns a value from 0 to n-1; java.util.Random throws IllegalArgumentException when n
        // is not positive.
        return sRandom.nextInt(n);
    }

    public static int randomPositiveInt() {
        return Math.abs(randomInt());
    }

    public static int randomPositiveInt(final int n) {
        return Math.abs(randomInt(n));
    }

    public static boolean randomBoolean() {
        return sRandom.nextBoolean();
    }

    public static float randomFloat() {
        return sRandom.nextFloat();
    }

    public static double randomDouble() {
        return sRandom.nextDouble();
    }

}
