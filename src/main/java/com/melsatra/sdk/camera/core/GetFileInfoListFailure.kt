/*
 * Delivers a file-info-list error as an exception to the suspended caller, and does nothing if
 * that caller was already cancelled or resumed.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resumeWithException

internal class GetFileInfoListFailure(private val continuation: kotlinx.coroutines.CancellableContinuation<List<com.melsatra.sdk.camera.core.model.file.FileInfo>>) :
    Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
