package com.melsatra.sdk.camera.core.delegate.option

import kotlinx.coroutines.flow.FlowCollector

// Passes on only values that hold a successful Result.
internal class AllOptionsFilterCollector<T>(
    private val downstream: FlowCollector<T?>,
) : FlowCollector<T?> {

    override suspend fun emit(value: T?) {
        // Every value must be a Result, or the cast throws. A null also throws. Failed Results are
        // dropped without notice.
        val result = value as Result<*>
        if (result.isSuccess) {
            downstream.emit(value)
        }
    }
}
