/*
 * Resumes a pending set-options call with its error.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SetOptionsFailure(
    val continuation: CancellableContinuation<Result<Unit>>,
) {
    suspend operator fun invoke(e: Throwable) {
        // Does nothing once the continuation is cancelled or already resumed.
        if (!continuation.isActive) return
        continuation.resume(Result.failure(e))
    }
}
