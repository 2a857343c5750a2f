/*
 * Thread pool that installs its own InsRejectExecutionHandler as the rejection policy and can be
 * closed to block until every task has finished.
 */
package com.cyvenor.basethread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InsThreadPoolExecutor extends ThreadPoolExecutor implements AutoCloseable {

    private final InsRejectExecutionHandler smartRejectedExecutionHandler;

    public InsThreadPoolExecutor(int coreSize, int maxSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue, PriorityThreadFactory threadFactory) {
        super(coreSize, maxSize, keepAliveTime, unit, queue, threadFactory);
        smartRejectedExecutionHandler = new InsRejectExecutionHandler();
        // Replaces the default rejection policy that the superclass constructor installed.
        setRejectedExecutionHandler(smartRejectedExecutionHandler);
    }

    @Override
    public void close() {
        // Lets the pool be used in try-with-resources: shuts down and waits for queued tasks.
        boolean interrupted = false;
        shutdown();
        // Loops because awaitTermination returns false when its timeout passes before the pool has
        // terminated.
        while (!isTerminated()) {
            try {
                awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // Only the first interrupt triggers shutdownNow; later ones are just recorded.
                if (!interrupted) shutdownNow();
                interrupted = true;
            }
        }
        // Restores the interrupt flag so the caller can still see it was interrupted.
        if (interrupted) Thread.currentThread().interrupt();
    }

}
