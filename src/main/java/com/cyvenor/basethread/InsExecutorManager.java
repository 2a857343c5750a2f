/*
 * Runs tasks on one of two thread pools, CPU or IO, chosen by pool type, plus coroutine
 * dispatchers over the same pools. A submitted runnable is wrapped in an InsTaskImpl and first
 * posted to a single shared dispatch handler thread. After any delay, that thread hands the task
 * to the chosen pool and then notifies the listener. Each pool reads its settings from
 * InsDependencyInject once, on first use, so a provider set later does not change a pool that
 * already exists.
 */
package com.cyvenor.basethread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingDeque;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class InsExecutorManager {

    public static final InsExecutorManager INSTANCE = new InsExecutorManager();

    /**
     * Each Kotlin lazy runs its initializer once, on the first getValue, so the dispatch thread
     * and each pool are built only when first needed and then reused.
     */
    private static final Lazy DISPATCHER_HANDLER$delegate = LazyKt.lazy(InsExecutorManager::DISPATCHER_HANDLER_delegate$lambda$2);
    private static final Lazy mCpuPoolExecutor$delegate = LazyKt.lazy(InsExecutorManager::mCpuPoolExecutor_delegate$lambda$3);
    private static final Lazy mIOPoolExecutor$delegate = LazyKt.lazy(InsExecutorManager::mIOPoolExecutor_delegate$lambda$4);

    private InsExecutorManager() {
    }

    public static final Handler DISPATCHER_HANDLER_delegate$lambda$2() {
        // The thread is shared by the name DISPATCH through InsHandlerThreadManager, so a second
        // lookup returns this same thread.
        HandlerThread insHandlerThread$basethread_release = InsHandlerThreadManager.INSTANCE.getInsHandlerThread$basethread_release("DISPATCH", InsHandlerThreadPriority.NORM_PRIORITY);
        // It must be started before getLooper, which returns null for a thread that is not alive
        // and otherwise waits until the looper exists.
        insHandlerThread$basethread_release.start();
        Looper looper = insHandlerThread$basethread_release.getLooper();
        return new Handler(looper);
    }

    /**
     * Runs on the dispatch thread. onAdded fires only after execute returns without throwing, so
     * it marks the hand-off to the pool, not the task's completion.
     */
    public static final void executeDealy$lambda$5(InsThreadPoolType insThreadPoolType, InsTaskImpl insTaskImpl, InsThreadListener insThreadListener) {
        INSTANCE.getInsThreadPoolExecutor(insThreadPoolType).execute(insTaskImpl);
        if (insThreadListener != null) {
            insThreadListener.onAdded();
        }
    }

    public static final InsThreadPoolExecutor mCpuPoolExecutor_delegate$lambda$3() {
        InsThreadPoolConfig cpuIntensiveConfig = InsDependencyInject.INSTANCE.getCpuIntensiveConfig();
        // The deque is bounded by the configured queue capacity, which is 64 in the default
        // config.
        InsThreadPoolExecutor insThreadPoolExecutor = new InsThreadPoolExecutor(cpuIntensiveConfig.getCorePoolSize(), cpuIntensiveConfig.getMaximumPoolSize(), cpuIntensiveConfig.getKeepAliveTime(), cpuIntensiveConfig.getTimeUnit(), new LinkedBlockingDeque<>(cpuIntensiveConfig.getQueueCapacity()), new PriorityThreadFactory(cpuIntensiveConfig.getThreadNamePrefix(), 5));
        // The flag comes from config, and the default config sets it to true.
        insThreadPoolExecutor.allowCoreThreadTimeOut(cpuIntensiveConfig.getAllowCoreThreadTimeOut());
        return insThreadPoolExecutor;
    }

    public static final InsThreadPoolExecutor mIOPoolExecutor_delegate$lambda$4() {
        InsThreadPoolConfig ioIntensiveConfig = InsDependencyInject.INSTANCE.getIoIntensiveConfig();
        // Built the same way as the CPU pool but from the IO config, with its own deque, so the
        // two pools share neither threads nor queued tasks.
        InsThreadPoolExecutor insThreadPoolExecutor = new InsThreadPoolExecutor(ioIntensiveConfig.getCorePoolSize(), ioIntensiveConfig.getMaximumPoolSize(), ioIntensiveConfig.getKeepAliveTime(), ioIntensiveConfig.getTimeUnit(), new LinkedBlockingDeque<>(ioIntensiveConfig.getQueueCapacity()), new PriorityThreadFactory(ioIntensiveConfig.getThreadNamePrefix(), 5));
        insThreadPoolExecutor.allowCoreThreadTimeOut(ioIntensiveConfig.getAllowCoreThreadTimeOut());
        return insThreadPoolExecutor;
    }

    private final Handler getDISPATCHER_HANDLER() {
        return (Handler) DISPATCHER_HANDLER$delegate.getValue();
    }

    /**
     * The type is compared against the two singleton objects, and any other value throws
     * NoWhenBranchMatchedException.
     */
    private final InsThreadPoolExecutor getInsThreadPoolExecutor(InsThreadPoolType insThreadPoolType) {
        if (Intrinsics.areEqual(insThreadPoolType, InsThreadPoolType.CpuIntensive.INSTANCE)) {
            return getMCpuPoolExecutor();
        }
        if (!Intrinsics.areEqual(insThreadPoolType, InsThreadPoolType.IoIntensive.INSTANCE)) {
            throw new NoWhenBranchMatchedException();
        }
        return getMIOPoolExecutor();
    }

    private final InsThreadPoolExecutor getMCpuPoolExecutor() {
        return (InsThreadPoolExecutor) mCpuPoolExecutor$delegate.getValue();
    }

    private final InsThreadPoolExecutor getMIOPoolExecutor() {
        return (InsThreadPoolExecutor) mIOPoolExecutor$delegate.getValue();
    }

    public final InsTask executeDealy$basethread_release(final Runnable runnable, final InsThreadPoolType insThreadPoolType, String str, final InsThreadListener insThreadListener, long j) {
        runnable.getClass();
        insThreadPoolType.getClass();
        str.getClass();
        // The handle returned to the caller is the same object later executed, so the caller holds
        // it before the task reaches any pool.
        final InsTaskImpl insTaskImpl = new InsTaskImpl(runnable, insThreadPoolType, str, insThreadListener);
        Runnable runnable2 = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                InsExecutorManager.executeDealy$lambda$5(insThreadPoolType, insTaskImpl, insThreadListener);
            }
        };
        // A positive delay j is in milliseconds; for example, 500 hands the task to the pool about
        // 500 ms later. Zero or a negative delay posts at the front of the dispatch queue, ahead
        // of any pending posts.
        if (j > 0) {
            getDISPATCHER_HANDLER().postDelayed(runnable2, j);
            return insTaskImpl;
        }
        getDISPATCHER_HANDLER().postAtFrontOfQueue(runnable2);
        return insTaskImpl;
    }

    public final ExecutorCoroutineDispatcher getCpuDispatcher$basethread_release() {
        // Each call wraps the same lazily built pool in a new dispatcher object.
        return ExecutorsKt.from(getMCpuPoolExecutor());
    }

    public final ExecutorCoroutineDispatcher getIODispatcher$basethread_release() {
        return ExecutorsKt.from(getMIOPoolExecutor());
    }
}
