package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class GetCameraFileSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<unnamed.CameraFile>) :
    Function1<unnamed.CameraFile, Unit> {
    override fun invoke(ob: unnamed.CameraFile) {
        // Late results after cancellation are discarded, because resuming twice would raise
        // IllegalStateException.
        if (continuation.isActive) {
            continuation.resume(ob)
        }
    }
}
