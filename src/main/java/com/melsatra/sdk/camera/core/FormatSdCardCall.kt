/*
 * Wires a callback builder so a format result resumes one suspended coroutine, reusing the
 * format-storage handlers, so it behaves exactly like FormatStorageCall.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class FormatSdCardCall(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<CallbackBuilder<Unit>, Unit> {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        // The success handler is registered before the failure handler, but each resumes the same
        // continuation, and the isActive check lets only the first one take effect.
        builder.success(FormatStorageSuccess(continuation))
        builder.throwable(FormatStorageFailure(continuation))
    }
}
