// Stand-in for the camera SDK's missing com.melsatra.sdk.common.callback.CallbackBuilder (outside code no registry
// serves): a Callback put together from a success and a failure block; the request's answer runs the block set.
package com.melsatra.sdk.common.callback

class CallbackBuilder<T> : Callback<T> {

    private var onSuccess: ((T) -> Unit)? = null
    private var onThrowable: ((Throwable) -> Unit)? = null

    fun success(block: (T) -> Unit) {
        onSuccess = block
    }

    fun throwable(block: (Throwable) -> Unit) {
        onThrowable = block
    }

    override fun onSuccess(value: T) {
        onSuccess?.invoke(value)
    }

    override fun onThrowable(throwable: Throwable) {
        onThrowable?.invoke(throwable)
    }
}
