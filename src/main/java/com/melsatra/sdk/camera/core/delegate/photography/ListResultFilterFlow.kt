/*
 * Each collect re-collects upstream through the success-only filter, so the caller's collector
 * sees only successful Results.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListResultFilterFlow<T>(
    private val upstream: Flow<T>
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(ListResultFilterCollector(collector))
    }
}
