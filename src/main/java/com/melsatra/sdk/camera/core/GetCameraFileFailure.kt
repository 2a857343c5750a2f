/*
 * Rethrows a camera-file request error in the suspended caller, but only if that caller is still
 * waiting.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resumeWithException

internal class GetCameraFileFailure(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
