/*
 * Holds the one executor that every HttpRequester.post call shares. It has a single core thread
 * and a single maximum thread, with an unbounded queue, so tasks run one at a time in the order
 * they were submitted. Worker threads are named "ThreadPoolManager-1", "ThreadPoolManager-2" and
 * so on.
 */
package com.solranor.bainu.net;

import android.support.annotation.NonNull;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

    /**
     * Because the core and maximum sizes are both 1, the zero keep-alive has no effect, and queued
     * tasks wait behind the one running request.
     */
    private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("ThreadPoolManager"));

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }

    private static class NamedThreadFactory implements ThreadFactory{

        final AtomicInteger threadCount = new AtomicInteger(1);
        final String namePrefix;

        NamedThreadFactory(String name) {
            this.namePrefix = name + "-";
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            // The counter starts at 1, so the first thread is named "ThreadPoolManager-1"; a later
            // number appears only if that thread is replaced.
            Thread thread = new Thread(runnable, namePrefix + threadCount.getAndIncrement());
            if(thread.isDaemon())
                thread.setDaemon(true);
            // Each new thread runs at normal priority, whatever priority the creating thread has.
            if(thread.getPriority() != Thread.NORM_PRIORITY)
                thread.setPriority(Thread.NORM_PRIORITY);

            return thread;
        }
    }
}
