/*
 * Configures a callback builder for a media-file listing so its pair result resumes the suspended
 * coroutine and its error is thrown there.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class ListMediaFilesCall(private val continuation: kotlinx.coroutines.CancellableContinuation<Pair<*, *>>) :
    Function1<com.melsatra.sdk.common.callback.CallbackBuilder<Pair<*, *>>, kotlin.Unit> {
    override fun invoke(builder: CallbackBuilder<Pair<*, *>>) {
        builder.success(ListMediaFilesSuccess(continuation))
        builder.throwable(ListMediaFilesFailure(continuation))
    }
}
