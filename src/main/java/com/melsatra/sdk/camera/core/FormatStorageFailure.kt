/*
 * Turns a failed format-storage callback into an exception thrown from the suspended caller.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resumeWithException

internal class FormatStorageFailure(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        // Skips resuming once the continuation is cancelled or already completed, so a late or
        // repeated callback does not resume it twice.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
