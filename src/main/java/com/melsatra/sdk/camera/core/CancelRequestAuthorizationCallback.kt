/*
 * Completes a waiting coroutine from callback results: success resumes the stored continuation
 * normally and throwable resumes it exceptionally, whichever arrives first while it is active.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CancelRequestAuthorizationCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
        builder.throwable {
            // Errors that arrive after cancellation are ignored rather than delivered.
            if (continuation.isActive) {
                continuation.resumeWithException(it)
            }
        }
    }
}
