/*
 * Resumes the suspended media-listing caller with the error, provided the continuation is still
 * active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resumeWithException

internal class ListMediaFilesFailure(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<kotlin.Throwable, kotlin.Unit> {
    override fun invoke(e: kotlin.Throwable) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
