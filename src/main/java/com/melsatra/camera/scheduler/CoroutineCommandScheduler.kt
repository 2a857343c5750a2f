/*
 * Runs camera command executors against a driver, either suspending until their results are ready
 * or launching them in the background. Every worker this scheduler creates shares one scope and
 * one mutex, so batches from all workers run one at a time, each batch doing its optional delay
 * and then its commands in order.
 */
package com.melsatra.camera.scheduler

import com.melsatra.camera.command.InstaCmdExe
import com.melsatra.common.Log
import com.melsatra.onecamera.OneDriver
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoroutineCommandScheduler(
    private val context: CoroutineContext = Dispatchers.Default,
    private val maxConcurrency: Int = 1
) : CoroutineSchedulers() {

    private var isReleased = false

    /**
     * The SupervisorJob keeps one failed background batch from cancelling the scope and the other
     * launched batches.
     */
    private val scope = CoroutineScope(context + SupervisorJob())
    private val mutex = Mutex()  // 用于控制并发

    /**
     * A new worker is made per request, and it is the shared scope and mutex passed in that keep
     * all workers serialized.
     */
    override fun createWorker(): CoroutineWorker = CoroutineCommandWorker(scope, mutex)

    override fun release() {
        if (!isReleased) {
            isReleased = true
        }
    }

    inner class CoroutineCommandWorker(
        private val scope: CoroutineScope, private val mutex: Mutex
    ) : CoroutineWorker() {

        override suspend fun schedule(
            driver: OneDriver,
            commandDelay: Long,
            vararg exes: InstaCmdExe
        ): Any? {
            Log.d("xonesuhd", "schedule start ${exes.firstOrNull()?.let { it::class.simpleName }}, delay=$commandDelay")

            return exes.toList().let { exeList ->
                if (exeList.isEmpty()) return null
                // The lock is held through the delay as well, so a waiting delay also holds back
                // other batches. The mutex is not reentrant, so a running command must not
                // schedule through this scheduler again.
                mutex.withLock {
                    if (commandDelay > 0) {
                        delay(commandDelay)
                    }
                    // 按顺序执行所有命令
                    val results = exeList.map { exe ->
                        exe.exeCmd(driver)
                    }
                    // One executor yields its bare result, and two or more yield a List in
                    // executor order.
                    if (results.size == 1) results[0] else results
                }
            }
        }

        override fun scheduleSync(oneDriver: OneDriver, delay: Long, vararg exes: InstaCmdExe) {
            Log.e("xonesuhd", "scheduleSync start ${exes.firstOrNull()?.let { it::class.simpleName }}")
            exes.toList().let { validCommands ->
                if (validCommands.isEmpty()) return
                // This returns at once. An exception from a command ends only this launched batch.
                scope.launch {
                    mutex.withLock {
                        if (delay > 0) {
                            delay(delay)
                        }
                        // 按顺序执行所有命令
                        validCommands.forEach { exe ->
                            exe.exeCmd(oneDriver)
                        }
                    }
                }
            }
        }
    }
}
