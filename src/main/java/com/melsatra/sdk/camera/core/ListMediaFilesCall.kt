package com.melsatra.sdk.camera.core

import com.melsatra.sdk.common.callback.CallbackBuilder

internal class ListMediaFilesCall(private val continuation: kotlinx.coroutines.CancellableContinuation<unnamed.CameraFile>) :
    Function1<com.melsatra.sdk.common.callback.CallbackBuilder<unnamed.CameraFile>, kotlin.Unit> {
    /**
     * Both handlers share one continuation; the isActive checks make sure only the first outcome
     * resumes it.
     */
    override fun invoke(builder: CallbackBuilder<unnamed.CameraFile>) {
        builder.success(ListMediaFilesSuccess(continuation))
        builder.throwable(ListMediaFilesFailure(continuation))
    }
}
