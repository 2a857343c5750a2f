/*
 * Sets the scheduler contract: a factory for workers that run command executors either suspending
 * or in the background. It also adds convenience calls that create a fresh worker for each
 * request.
 */
package com.melsatra.camera.scheduler

import com.melsatra.camera.command.InstaCmdExe
import com.melsatra.onecamera.OneDriver

abstract class CoroutineSchedulers {
    abstract fun createWorker(): CoroutineWorker
    abstract fun release()

    abstract class CoroutineWorker {
        abstract suspend fun schedule(
            driver: OneDriver,
            delay: Long,
            vararg exes: InstaCmdExe,
        ): Any?

        abstract fun scheduleSync(driver: OneDriver, delay: Long, vararg exes: InstaCmdExe)
    }

    suspend fun scheduleDirect(
        driver: OneDriver,
        delay: Long = 0,
        vararg exes: InstaCmdExe
    ): Any? {
        // The vararg is spread again with * so the worker receives the same executors in the same
        // order.
        return createWorker().schedule(driver, delay, *exes)
    }

    fun scheduleDirectSync(driver: OneDriver, delay: Long = 0, vararg exes: InstaCmdExe) {
        createWorker().scheduleSync(driver, delay, *exes)
    }
}
