// Stand-in for the camera SDK's missing Result helpers in com.melsatra.sdk.common.kotlin (outside code no registry
// serves): success/failure as functions and as extensions, wrapping kotlin.Result.
@file:JvmName("KotlinExtKt")

package com.melsatra.sdk.common.kotlin

fun <T> success(value: T): Result<T> = Result.success(value)

fun <T> failure(error: Throwable): Result<T> = Result.failure(error)

@JvmName("successOf")
fun <T> T.success(): Result<T> = Result.success(this)

@JvmName("failureOf")
fun <T> Throwable.failure(): Result<T> = Result.failure(this)
