/*
 * Maps each list of option codes to one fetch of supported options under the fixed function mode,
 * then forwards the Result downstream.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import kotlinx.coroutines.flow.FlowCollector

class ListFetchCollector(
    private val downstream: FlowCollector<Result<SupportedPhotographyOptionsContainer>>,
    private val impl: PhotographyOptionDelegateImpl,
    private val functionMode: FunctionMode
) : FlowCollector<List<PhotographyOptionCode>> {

    override suspend fun emit(value: List<PhotographyOptionCode>) {
        val codes = value
        val result = impl.fetchPhotographyOptions(functionMode, codes)
        // The Result is forwarded whether it succeeded or failed.
        downstream.emit(result)
    }
}
