/*
 * Cold flow that maps each upstream function mode to a full option fetch: every collect restarts
 * the upstream and wraps the caller's collector, so fetches run in sequence in the collecting
 * coroutine.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModeFetchFlow(
    private val upstream: Flow<FunctionMode>,
    private val impl: PhotographyOptionDelegateImpl
) : Flow<Result<SupportedPhotographyOptionsContainer>> {

    override suspend fun collect(collector: FlowCollector<Result<SupportedPhotographyOptionsContainer>>) {
        upstream.collect(ModeFetchCollector(collector, impl))
    }
}
