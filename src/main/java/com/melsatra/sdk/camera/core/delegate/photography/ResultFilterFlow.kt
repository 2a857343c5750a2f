/*
 * Each collect re-collects upstream through ResultFilterCollector, so the caller receives only
 * successful Results, in upstream order.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResultFilterFlow<T>(
    private val upstream: Flow<T>
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(ResultFilterCollector(collector))
    }
}
