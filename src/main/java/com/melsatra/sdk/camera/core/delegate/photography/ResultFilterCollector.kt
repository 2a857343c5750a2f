/*
 * Generic collector that drops failed Results and hands successful ones unchanged to the wrapped
 * downstream collector.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import kotlinx.coroutines.flow.FlowCollector

class ResultFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {

    // Passes on only successful results.
    override suspend fun emit(value: T) {
        // The cast is checked at runtime because T is erased, so a value that is not a Result
        // throws.
        if ((value as Result<*>).isSuccess) {
            downstream.emit(value)
        }
    }
}
