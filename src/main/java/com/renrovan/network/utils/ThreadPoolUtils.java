/*
 * A lazily created singleton around a cached thread pool. getInstance uses double-checked locking
 * on a volatile field, so only one instance is ever made. execute hands each task to the pool,
 * which reuses idle threads and starts new ones without a limit.
 */
package com.renrovan.network.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for network work, so requests never run on the caller's thread.
 */
public class ThreadPoolUtils {
    private static volatile ThreadPoolUtils instance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private ThreadPoolUtils() {}

    public static ThreadPoolUtils getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolUtils.class) {
                if (instance == null) {
                    instance = new ThreadPoolUtils();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
