/*
 * Holds the settings for one thread pool, with defaults of a 60-second keep-alive, a "ThreadPool"
 * name prefix and core threads that never time out.
 */
package com.cyvenor.basethread

import java.util.concurrent.TimeUnit

data class InsThreadPoolConfig(
    // 核心线程数
    val corePoolSize: Int,
    // 最大线程数
    val maximumPoolSize: Int,
    // 线程空闲时间
    val keepAliveTime: Long = 60,
    // 线程空闲时间单位
    val timeUnit: TimeUnit = TimeUnit.SECONDS,
    // 线程名前缀
    val threadNamePrefix: String = "ThreadPool",
    // 核心线程是否允许超时
    val allowCoreThreadTimeOut: Boolean = false,
    // 可执行任务队列容量
    val queueCapacity: Int = -1
)
