/*
 * Adapts the callback builder to a suspended caller by installing handlers that either resume the
 * held continuation with Unit or raise the received throwable in it.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CancelAuthorizationCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            // isActive is false after cancellation or an earlier resume, so late results are
            // dropped.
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
