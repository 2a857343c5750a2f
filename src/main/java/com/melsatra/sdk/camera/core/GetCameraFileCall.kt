package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class GetCameraFileCall(private val continuation: kotlinx.coroutines.CancellableContinuation<unnamed.CameraFile>) :
    Function1<CallbackBuilder<unnamed.CameraFile>, Unit> {
    /**
     * Wires success and failure to one continuation; the first outcome to arrive completes the
     * suspended call.
     */
    override fun invoke(builder: CallbackBuilder<unnamed.CameraFile>) {
        builder.success(GetCameraFileSuccess(continuation))
        builder.throwable(GetCameraFileFailure(continuation))
    }
}
