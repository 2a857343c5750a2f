/*
 * Shares one main-thread scope and runs blocks on the main thread, directly when already there.
 */
package com.melsatra.common.coroutines

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failing child from cancelling the others.
 */
private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

fun getMainScope(): CoroutineScope = mainScope

fun runOnMainThread(block: () -> Unit) {
    if (Thread.currentThread() != Looper.getMainLooper().thread) {
        mainScope.launch { block() }
    } else {
        block()
    }
}
