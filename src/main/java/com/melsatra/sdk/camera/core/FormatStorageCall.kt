/*
 * Configures a callback builder so a format-storage reply resumes the waiting coroutine: success
 * resumes it with Unit, and failure rethrows the error at its suspension point.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class FormatStorageCall(private val continuation: kotlinx.coroutines.CancellableContinuation<kotlin.Unit>) :
    Function1<CallbackBuilder<Unit>, Unit> {
    override fun invoke(builder: CallbackBuilder<Unit>) {
        builder.success(FormatStorageSuccess(continuation))
        builder.throwable(FormatStorageFailure(continuation))
    }
}
