/*
 * Resumes a suspended caller from callbacks: invoke registers a success handler that passes Unit
 * to the continuation and a throwable handler that raises the error there.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ConnectCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            // Checking isActive first prevents resuming a continuation that is already cancelled
            // or completed.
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
