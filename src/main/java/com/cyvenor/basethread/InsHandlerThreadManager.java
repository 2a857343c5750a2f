/*
 * Keeps one handler thread per business name in a concurrent map, creating it on the first request
 * and dropping it on release. A new thread is returned unstarted, so callers start it, and repeat
 * starts are ignored. Release sets the thread's releaseIng flag so that its guarded quitSafely is
 * allowed.
 */
package com.cyvenor.basethread;

import android.os.HandlerThread;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

public final class InsHandlerThreadManager {

    public static final InsHandlerThreadManager INSTANCE = new InsHandlerThreadManager();

    private static ConcurrentHashMap<String, HandlerThread> businessToHandlerThread = new ConcurrentHashMap<>();

    private InsHandlerThreadManager() {
    }

    /**
     * key is only null-checked, and the name comes from str: business DISPATCH gives the thread
     * name InsHT_DISPATCH.
     */
    public static HandlerThread createHandlerThread(String str, InsHandlerThreadPriority insHandlerThreadPriority, String key) {
        key.getClass();
        return INSTANCE.newInsHandlerThread(str, insHandlerThreadPriority);
    }

    public static HandlerThread invokeFactory(Function1 factory, Object key) {
        return (HandlerThread) factory.invoke(key);
    }

    private final HandlerThread newInsHandlerThread(String str, InsHandlerThreadPriority insHandlerThreadPriority) {
        InsLog.INSTANCE.i("create new InsHandlerThread, business = " + str);
        return new InsHandlerThread("InsHT_" + str, insHandlerThreadPriority);
    }

    public final HandlerThread getInsHandlerThread$basethread_release(final String str, final InsHandlerThreadPriority insHandlerThreadPriority) {
        str.getClass();
        insHandlerThreadPriority.getClass();
        Function1 factory = key -> createHandlerThread(str, insHandlerThreadPriority, (String) key);
        // ConcurrentHashMap runs the factory at most once for an absent key, so concurrent callers
        // asking for the same name get one shared thread.
        HandlerThread handlerThread = businessToHandlerThread.computeIfAbsent(str, key -> invokeFactory(factory, key));
        handlerThread.getClass();
        return handlerThread;
    }

    public final void releaseInsHandlerThread$basethread_release(String str) {
        str.getClass();
        HandlerThread handlerThread = businessToHandlerThread.get(str);
        if (handlerThread != null) {
            if (handlerThread instanceof InsHandlerThread) {
                InsHandlerThread insHandlerThread = (InsHandlerThread) handlerThread;
                // compareAndSet keeps two concurrent releases from both quitting this thread, and
                // the flag is cleared again once quitSafely returns.
                if (insHandlerThread.getReleaseIng().compareAndSet(false, true)) {
                    insHandlerThread.quitSafely();
                    insHandlerThread.getReleaseIng().compareAndSet(true, false);
                }
            }
            // The entry is removed even when the value is not an InsHandlerThread or another
            // release holds the flag, so the next request for this name creates a fresh thread.
            businessToHandlerThread.remove(str);
        }
    }
}
