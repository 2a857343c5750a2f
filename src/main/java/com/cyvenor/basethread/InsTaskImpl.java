/*
 * Wraps a Runnable as a cancellable task with a process-wide id and an atomic status that moves
 * from PENDING to RUNNING to COMPLETED, or from PENDING to CANCELLED. Both cancel and the start of
 * run use compare-and-set on that one status, so when they race only one succeeds, and the
 * listener's hooks bracket the wrapped work.
 */
package com.cyvenor.basethread;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class InsTaskImpl implements InsTask, Runnable {

    /**
     * Shared by every instance; incrementAndGet makes the first task's id 1 and keeps ids unique
     * across threads.
     */
    private static final AtomicLong taskIdGenerator = new AtomicLong(0);

    private final Runnable originalTask;
    private final InsThreadPoolType threadPoolType;
    private final String taskName;
    private final InsThreadListener listener;

    private final long taskId;

    /** 任务状态, 使用原子应用支持并发访问 */
    private final AtomicReference<InsTaskStatus> status;

    public InsTaskImpl(Runnable originalTask, InsThreadPoolType threadPoolType, String taskName, InsThreadListener listener) {
        this.originalTask = originalTask;
        this.threadPoolType = threadPoolType;
        this.taskName = taskName;
        this.listener = listener;
        this.taskId = taskIdGenerator.incrementAndGet();
        this.status = new AtomicReference<>(InsTaskStatus.PENDING);
    }

    @Override
    public boolean isCanceled() {
        return status.get() == InsTaskStatus.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return status.get() == InsTaskStatus.COMPLETED;
    }

    @Override
    public boolean cancel() {
        // Succeeds only from PENDING, so a task already running or completed returns false and is
        // not interrupted.
        return status.compareAndSet(InsTaskStatus.PENDING, InsTaskStatus.CANCELLED);
    }

    @Override
    public void run() {
        InsTaskStatus current;
        // Retries until the status is swapped to RUNNING; if a cancel lands between the read and
        // the swap, the swap fails and the next pass sees CANCELLED and returns.
        do {
            current = status.get();
            if (current == InsTaskStatus.CANCELLED) return;
        } while (!status.compareAndSet(current, InsTaskStatus.RUNNING));
        if (listener != null) {
            listener.onPreRun();
        }
        // If this throws, onPostRun and COMPLETED are skipped and the status stays RUNNING.
        originalTask.run();
        if (listener != null) {
            listener.onPostRun();
        }
        status.set(InsTaskStatus.COMPLETED);
    }

    @Override
    public String toString() {
        return "InsTaskImpl(threadPoolType=" + threadPoolType + ", taskName='" + taskName + "', taskId=" + taskId + ", status=" + status + ")";
    }

}
