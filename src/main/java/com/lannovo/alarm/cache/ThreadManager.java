/*
 * Hands every task to one shared pool of four daemon threads named cache-download. Idle workers
 * never keep the process alive, and a fifth task waits until a worker is free.
 */
package com.lannovo.alarm.cache;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the download tasks of CacheManager on a small pool of daemon threads.
 */
public final class ThreadManager {

    /** Priority of each request type; every ResType must be here, the queue's comparator unboxes it. */
    public static final HashMap<ResType, Integer> sTypeMap = new HashMap<ResType, Integer>();

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cache-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        // Filled once at class load; any later ResType must be added here as well.
        sTypeMap.put(ResType.api, 0);
        sTypeMap.put(ResType.raw, 1);
        sTypeMap.put(ResType.image, 2);
    }

    private ThreadManager() {}

    public static void exec(Runnable task) {
        // Returns at once; the task runs later on a pool thread.
        sExecutor.execute(task);
    }
}
