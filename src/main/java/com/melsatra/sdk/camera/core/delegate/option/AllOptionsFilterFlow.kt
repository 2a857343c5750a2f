/*
 * Wraps an upstream flow so that each collection sends every value through
 * AllOptionsFilterCollector, which drops any value that is not a successful Result.
 */
package com.melsatra.sdk.camera.core.delegate.option

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllOptionsFilterFlow<T>(
    private val upstream: Flow<T?>,
) : Flow<T?> {

    override suspend fun collect(collector: FlowCollector<T?>) {
        upstream.collect(AllOptionsFilterCollector(collector))
    }
}
