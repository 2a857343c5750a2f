/*
 * Cold flow that maps upstream code lists to fetch Results: each collect restarts the upstream and
 * wraps the caller's collector, so fetches run one after another in the collecting coroutine.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListFetchFlow(
    private val upstream: Flow<List<PhotographyOptionCode>>,
    private val impl: PhotographyOptionDelegateImpl,
    private val functionMode: FunctionMode
) : Flow<Result<SupportedPhotographyOptionsContainer>> {

    override suspend fun collect(collector: FlowCollector<Result<SupportedPhotographyOptionsContainer>>) {
        upstream.collect(ListFetchCollector(collector, impl, functionMode))
    }
}
