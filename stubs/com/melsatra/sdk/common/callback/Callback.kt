// Stand-in for the camera SDK's missing com.melsatra.sdk.common.callback.Callback (outside code no registry serves):
// the one-shot answer to a camera request.
package com.melsatra.sdk.common.callback

interface Callback<T> {
    fun onSuccess(value: T)
    fun onThrowable(throwable: Throwable)
}
