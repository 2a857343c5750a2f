/*
 * Offers one entry point for thread-pool tasks, coroutine dispatchers and named HandlerThreads.
 * init must run first: it stores the log and dependency implementations and sets a volatile flag.
 * Every other method checks that flag with require, which throws IllegalArgumentException while it
 * is unset. Task and dispatcher calls go to InsExecutorManager, and HandlerThread calls go to
 * InsHandlerThreadManager after a whitelist check.
 */
package com.cyvenor.basethread

import android.os.HandlerThread
import kotlinx.coroutines.CoroutineDispatcher

/**
 * 真正的使用入口，需要先调用init方法
 */
object InsThreadManager {

    /**
     *  是否已完成初始化
     */
    @Volatile
    private var isInitialized: Boolean = false

    /**
     *  允许获取HandlerThread的业务白名单
     */
    private val businessWhiteList: List<String> by lazy {
        // Built on first access, which only happens in getInsHandlerThread after the init check,
        // so the injected business list is taken from the implementation set by init; later
        // changes to that list are not seen.
        val list = mutableListOf("DISPATCH", "REJECT")
        list.addAll(InsDependencyInject.INSTANCE.handlerThreadWhiteListBusiness)
        list
    }

    /**
     * 初始化入口
     */
    fun init(
        logImpl: InsLogImpl = InsLogKt.getDefaultLogImpl(),
        dependencyInjectImpl: InsDependencyInjectImpl = InsDependencyInjectKt.getDefaultDependencyInjectImpl()
    ) {
        // A repeated call only logs a warning and keeps the first log and dependency
        // implementations.
        if (isInitialized) {
            InsLog.INSTANCE.w("InsThread has already been initialized，do not repeat initialization")
            return
        }
        isInitialized = true
        InsLog.INSTANCE.logImpl = logImpl
        InsDependencyInject.INSTANCE.dependencyInjectImpl = dependencyInjectImpl
    }

    /**
     * 线程池任务执行接口，立即执行
     * @param runnable 任务
     * @param type 任务执行线程池类型
     * @param taskGroup 任务分组
     * @param callBack 回调
     */
    fun execute(runnable: Runnable, type: InsThreadPoolType, taskGroup: String, callBack: InsThreadListener?): InsTask? {
        require(isInitialized)
        // Immediate execution is a zero-delay call into executeDelay, so both share one path.
        return executeDelay(runnable, type, taskGroup, 0, callBack)
    }

    /**
     * 线程池任务执行接口，延时执行
     * @param runnable 任务
     * @param type 任务执行线程池类型
     * @param taskGroup 任务分组
     * @param delayed 延时时间
     * @param callBack 回调
     */
    fun executeDelay(
        runnable: Runnable, type: InsThreadPoolType, taskGroup: String, delayed: Long, callBack: InsThreadListener?
    ): InsTask? {
        require(isInitialized)
        return InsExecutorManager.INSTANCE.`executeDealy$basethread_release`(runnable, type, taskGroup, callBack, delayed)
    }

    /**
     * 获取CPU密集型任务的协程调度器
     */
    fun getCpuDispatcher(): CoroutineDispatcher {
        require(isInitialized)
        return InsExecutorManager.INSTANCE.`getCpuDispatcher$basethread_release`()
    }

    /**
     * 获取IO任务的协程调度器
     */
    fun getIODispatcher(): CoroutineDispatcher {
        require(isInitialized)
        return InsExecutorManager.INSTANCE.`getIODispatcher$basethread_release`()
    }

    /**
     * 获取HandlerThread，业务名需在白名单中
     * @param business 业务名
     * @param priority 线程优先级
     */
    fun getInsHandlerThread(
        business: String,
        priority: InsHandlerThreadPriority = InsHandlerThreadPriority.NORM_PRIORITY
    ): HandlerThread? {
        require(isInitialized)
        // Matching uses exact, case-sensitive equality: "DISPATCH" passes, while "dispatch" throws
        // a plain Exception instead of returning null.
        if (!businessWhiteList.contains(business)) {
            throw Exception("You wish to obtain a handler thread, but are not on the whitelist")
        }
        return InsHandlerThreadManager.INSTANCE.`getInsHandlerThread$basethread_release`(business, priority)
    }

    /**
     * 释放HandlerThread
     * @param business 业务名
     */
    fun releaseInsHandlerThread(business: String) {
        require(isInitialized)
        InsHandlerThreadManager.INSTANCE.`releaseInsHandlerThread$basethread_release`(business)
    }
}
