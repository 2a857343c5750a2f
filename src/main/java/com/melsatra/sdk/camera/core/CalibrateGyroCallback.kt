/*
 * Turns a builder-based callback into a coroutine result: invoke registers a success handler that
 * resumes the continuation with Unit and a throwable handler that resumes it with the error.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CalibrateGyroCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            // Guards against resuming a continuation that was cancelled or already completed.
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
        builder.throwable {
            if (continuation.isActive) {
                continuation.resumeWithException(it)
            }
        }
    }
}
