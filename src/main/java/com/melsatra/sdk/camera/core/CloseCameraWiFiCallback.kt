/*
 * Connects callback-style completion to a coroutine: invoke wires success to a normal Unit resume
 * and throwable to an exceptional resume of the captured continuation.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CloseCameraWiFiCallback(
    private val continuation: CancellableContinuation<Unit>
) : (CallbackBuilder<Unit>) -> Unit {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success {
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
        builder.throwable {
            // Skipped once the coroutine is cancelled or finished, which avoids a double resume.
            if (continuation.isActive) {
                continuation.resumeWithException(it)
            }
        }
    }
}
