/*
 * Delivers an AuthorizationStatus from the callback builder to a suspended coroutine: the success
 * handler resumes the continuation with the received status, and the throwable handler resumes it
 * with the failure.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.authorization.AuthorizationStatus
import com.melsatra.sdk.common.callback.CallbackBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CheckAuthorizationCallback(
    private val continuation: CancellableContinuation<AuthorizationStatus>
) : (CallbackBuilder<AuthorizationStatus>) -> Unit {
    override fun invoke(builder: CallbackBuilder<AuthorizationStatus>) {
        builder.success {
            // Only an active continuation is resumed, so a cancelled caller never receives the
            // status.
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
