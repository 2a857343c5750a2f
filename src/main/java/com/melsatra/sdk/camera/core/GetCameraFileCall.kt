/*
 * Binds a callback builder to one suspended coroutine that waits for a camera-file pair, attaching
 * a success handler that resumes with the pair and a failure handler that throws.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class GetCameraFileCall(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<CallbackBuilder<Pair<*, *>>, Unit> {
    override fun invoke(builder: CallbackBuilder<Pair<*, *>>) {
        builder.success(GetCameraFileSuccess(continuation))
        builder.throwable(GetCameraFileFailure(continuation))
    }
}
