/*
 * Hands the received pair, with untyped components, back to the waiting coroutine while it is
 * still active.
 */
package com.melsatra.sdk.camera.core

import kotlin.coroutines.resume

internal class GetCameraFileSuccess(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<Pair<*, *>, Unit> {
    override fun invoke(ob: Pair<*, *>) {
        if (continuation.isActive) {
            continuation.resume(ob)
        }
    }
}
