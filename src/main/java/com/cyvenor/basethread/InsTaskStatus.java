package com.cyvenor.basethread;

/**
 * Lifecycle is PENDING, then RUNNING, then COMPLETED; only PENDING can become CANCELLED.
 */
public enum InsTaskStatus {

    /** 等待中 */
    PENDING,
    /** 执行中 */
    RUNNING,
    /** 已完成 */
    COMPLETED,
    /** 已取消 */
    CANCELLED,

}
