/*
 * One process-wide executor of three daemon threads over an unbounded queue: a fourth task waits
 * its turn in order rather than being refused or starting another thread.
 */
package com.duapps.ad.video.network;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's shared pool for work that must leave the caller's thread (setup, network).
 */
public class ToolboxThreadPool {

    private static final int POOL_SIZE = 3;
    private static final ToolboxThreadPool sInstance = new ToolboxThreadPool();

    private final ThreadPoolExecutor mExecutor;

    private ToolboxThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "toolbox-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even the three core threads end after 30 idle seconds, so an idle pool holds no
        // threads; the shared counter keeps rising, so a thread made later is named toolbox-4 and
        // so on.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public static ToolboxThreadPool getInstance() {
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
