/*
 * Names each new thread with the prefix plus a counter that starts at 1, so prefix "io-" gives
 * "io-1" and then "io-2", and sets every thread to the configured priority.
 */
package com.cyvenor.basethread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 优先级线程工厂。
 * <p>
 * 用于线程池配置。
 */
public final class PriorityThreadFactory implements ThreadFactory {

    private final String mName;
    private final int mPriority;

    private AtomicInteger threadIndex;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
        threadIndex = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(Runnable r) {
        int index = threadIndex.incrementAndGet();
        Thread thread = new Thread(r, mName + index);
        // Throws IllegalArgumentException if the priority is outside 1 to 10.
        thread.setPriority(mPriority);
        return thread;
    }

}
