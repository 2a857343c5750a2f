/*
 * Configures a callback builder for opening the camera Wi-Fi so that success resumes the waiting
 * coroutine with Unit and failure rethrows the error there.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class OpenCameraWiFiCall(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<CallbackBuilder<Unit>, kotlin.Unit> {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success(OpenCameraWiFiSuccess(continuation))
        builder.throwable(OpenCameraWiFiFailure(continuation))
    }
}
