/*
 * Resumes the waiting coroutine with Unit when formatting succeeds, but only while it is still
 * active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class FormatStorageSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<Unit, Unit> {
    override fun invoke(x: Unit) {
        if (continuation.isActive) {
            continuation.resume(x)
        }
    }
}
