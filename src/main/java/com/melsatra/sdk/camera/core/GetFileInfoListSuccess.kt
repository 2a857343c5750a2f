/*
 * Returns the FileInfo list to the waiting coroutine as received, and ignores it if the coroutine
 * is no longer active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class GetFileInfoListSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<List<com.melsatra.sdk.camera.core.model.file.FileInfo>>) :
    Function1<List<com.melsatra.sdk.camera.core.model.file.FileInfo>, Unit> {
    override fun invoke(list: List<com.melsatra.sdk.camera.core.model.file.FileInfo>) {
        if (continuation.isActive) {
            continuation.resume(list)
        }
    }
}
