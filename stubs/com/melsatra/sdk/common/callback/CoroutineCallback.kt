// Stand-in for the camera SDK's missing com.melsatra.sdk.common.callback.CoroutineCallback (outside code no registry
// serves): one request's answer handed to a suspended caller as a Result; success() with no value ends a Unit call.
package com.melsatra.sdk.common.callback

class CoroutineCallback<T>(private val block: (Result<T>) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun success(value: T = Unit as T) = block(Result.success(value))
    fun fail(throwable: Throwable) = block(Result.failure(throwable))
}

fun <T> coroutineCallback(block: (Result<T>) -> Unit): CoroutineCallback<T> = CoroutineCallback(block)
