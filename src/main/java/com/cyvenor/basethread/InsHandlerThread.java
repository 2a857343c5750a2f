/*
 * A HandlerThread that maps a three-level priority to thread priorities 1, 5 and 10 and ignores a
 * second start. It refuses quit and quitSafely unless its releaseIng flag is set.
 * InsHandlerThreadManager sets that flag around its own quitSafely call, so code that quits a
 * shared thread directly gets an exception instead.
 */
package com.cyvenor.basethread;

import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.NoWhenBranchMatchedException;

final class InsHandlerThread extends HandlerThread {

    /**
     * True only while a managed release is quitting the thread; both quit overrides check it.
     */
    private final AtomicBoolean releaseIng;

    private final AtomicBoolean started;

    public InsHandlerThread(String str, InsHandlerThreadPriority insHandlerThreadPriority) {
        super(str);
        int i;
        str.getClass();
        insHandlerThreadPriority.getClass();
        this.releaseIng = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        // These are the values of Thread.MIN_PRIORITY, NORM_PRIORITY and MAX_PRIORITY.
        switch (insHandlerThreadPriority) {
            case MIN_PRIORITY:
                i = 1;
                break;
            case NORM_PRIORITY:
                i = 5;
                break;
            case MAX_PRIORITY:
                i = 10;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        setPriority(i);
    }

    public final AtomicBoolean getReleaseIng() {
        return this.releaseIng;
    }

    public final AtomicBoolean getStarted() {
        return this.started;
    }

    @Override // android.os.HandlerThread
    public boolean quit() {
        InsLog insLog = InsLog.INSTANCE;
        insLog.i("quit handler thread, releaseIng = " + this.releaseIng);
        // When the flag is clear, the quit is refused by throwing a checked Exception that the
        // method does not declare.
        if (this.releaseIng.get()) {
            return super.quit();
        }
        throw sneakyThrow(new Exception("InsHandlerThread can not call quit(), please use releaseInsHandlerThread() instead"));
    }

    @Override // android.os.HandlerThread
    public boolean quitSafely() {
        InsLog insLog = InsLog.INSTANCE;
        insLog.i("quitSafely handler thread, releaseIng = " + this.releaseIng);
        if (this.releaseIng.get()) {
            return super.quitSafely();
        }
        throw sneakyThrow(new Exception("InsHandlerThread can not call quit(), please use releaseInsHandlerThread() instead"));
    }

    @Override // android.os.HandlerThread
    public void start() {
        // compareAndSet lets only the first caller start the thread. A second Thread.start would
        // otherwise throw IllegalThreadStateException, and threads shared by name are often
        // started by more than one caller.
        if (this.started.compareAndSet(false, true)) {
            super.start();
            return;
        }
        InsLog insLog = InsLog.INSTANCE;
        insLog.w("start handler thread " + getName() + " twice");
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
