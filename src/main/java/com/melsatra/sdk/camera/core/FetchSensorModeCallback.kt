/*
 * Hands a SensorMode from the callback builder to a waiting coroutine: invoke installs a success
 * handler that resumes with the received mode and a throwable handler that resumes exceptionally.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FetchSensorModeCallback(
    private val continuation: CancellableContinuation<SensorMode>
) : (CallbackBuilder<SensorMode>) -> Unit {
    override fun invoke(builder: CallbackBuilder<SensorMode>) {
        builder.success {
            // The mode is delivered only while the continuation is still active.
            if (continuation.isActive) {
                continuation.resume(it)
            }
        }
        builder.throwable {
            if (continuation.isActive) {
                continuation.resumeWithException(it)
            }
        }
    }
}
