/*
 * Connects a callback builder to a coroutine suspended on a list of FileInfo, so the list arrives
 * as the return value and an error is thrown at the suspension point.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class GetFileInfoListCall(private val continuation: kotlinx.coroutines.CancellableContinuation<List<com.melsatra.sdk.camera.core.model.file.FileInfo>>) :
    Function1<CallbackBuilder<List<com.melsatra.sdk.camera.core.model.file.FileInfo>>, Unit> {
    /**
     * Both handlers share one continuation, and their isActive checks ensure at most one of them
     * resumes it.
     */
    override fun invoke(builder: CallbackBuilder<List<com.melsatra.sdk.camera.core.model.file.FileInfo>>) {
        builder.success(GetFileInfoListSuccess(continuation))
        builder.throwable(GetFileInfoListFailure(continuation))
    }
}
