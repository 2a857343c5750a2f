/*
 * Passes the media-listing pair to the waiting coroutine, but only if it has not been cancelled or
 * resumed.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class ListMediaFilesSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<Pair<*, *>, kotlin.Unit> {
    override fun invoke(ob: Pair<*, *>) {
        if (continuation.isActive) {
            continuation.resume(ob)
        }
    }
}
