/*
 * Handles tasks that a pool rejects by logging each one and posting it to a shared REJECT handler
 * thread, so the work still runs, serially and outside the pool.
 */
package com.cyvenor.basethread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.Unit;

public final class InsRejectExecutionHandler implements RejectedExecutionHandler {

    private volatile Handler handler;

    @Override // java.util.concurrent.RejectedExecutionHandler
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        runnable.getClass();
        threadPoolExecutor.getClass();
        // Double-checked locking on the volatile field builds and starts the thread once. The
        // inner null check stops two threads that are rejecting at the same moment from each
        // creating a Handler.
        if (this.handler == null) {
            synchronized (this) {
                if (this.handler == null) {
                    HandlerThread insHandlerThread$basethread_release = InsHandlerThreadManager.INSTANCE.getInsHandlerThread$basethread_release("REJECT", InsHandlerThreadPriority.NORM_PRIORITY);
                    insHandlerThread$basethread_release.start();
                    this.handler = new Handler(insHandlerThread$basethread_release.getLooper());
                }
                Unit unit = Unit.INSTANCE;
            }
        }
        InsLog.INSTANCE.e("reject runnable " + runnable);
        Handler handler = this.handler;
        handler.getClass();
        // The rejected runnable runs on the REJECT thread, in order after any earlier rejected
        // tasks.
        handler.post(runnable);
    }
}
