/*
 * Lets a coroutine await a callback outcome: the handlers registered in invoke resume the captured
 * continuation with Unit on success or with the throwable on failure.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class DeleteMediaFilesCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
        builder.throwable {
            // A failure that arrives after cancellation is dropped.
            if (continuation.isActive) {
                continuation.resumeWithException(it)
            }
        }
    }
}
