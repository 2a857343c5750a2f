/*
 * Resumes the coroutine waiting on the Wi-Fi open request with Unit, but only while it is active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class OpenCameraWiFiSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<Unit, Unit> {
    override fun invoke(x: Unit) {
        if (continuation.isActive) {
            continuation.resume(x)
        }
    }
}
