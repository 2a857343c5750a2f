/*
 * Rethrows a failed Wi-Fi open request in the suspended caller, provided that caller is still
 * active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resumeWithException

internal class OpenCameraWiFiFailure(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<Throwable, kotlin.Unit> {
    override fun invoke(e: Throwable) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
