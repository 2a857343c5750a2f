/*
 * Lazily maps each upstream value to the outcome of fetchOptions. Nothing is fetched until collect
 * runs, and each collection makes its own collector.
 */
package com.melsatra.sdk.camera.core.delegate.option

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllOptionsMapFlow<T>(
    private val upstream: Flow<T?>,
    private val optionDelegate: OptionDelegateImpl,
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(AllOptionsMapCollector(collector, optionDelegate))
    }
}
