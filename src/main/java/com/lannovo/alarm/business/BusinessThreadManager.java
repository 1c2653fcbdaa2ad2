/*
 * Runs list-loading tasks on one static thread pool shared by every business object, naming its
 * threads "CacheTask #1", "CacheTask #2" and so on.
 */
package com.lannovo.alarm.business;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BusinessThreadManager {
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXI_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 10;

    private static final ThreadFactory sThreadFactory = new DefaultThreadFactory();

    /**
     * The queue has no bound, so the pool never grows past its five core threads and further tasks
     * wait in the queue.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>();

    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXI_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

    static void exec(Runnable cacheTask) {
        sExecutor.execute(cacheTask);
    }
    
    static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Starts at 1 and is shared by every thread the pool creates, so each name is unique.
         */
        private final AtomicInteger mCount = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "CacheTask #" + mCount.getAndIncrement());
        }
    }
}
