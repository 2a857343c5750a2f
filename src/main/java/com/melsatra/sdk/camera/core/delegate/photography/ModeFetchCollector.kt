/*
 * Fetches all supported photography options for each emitted function mode and forwards the
 * Result, success or failure, downstream.
 */
package com.melsatra.sdk.camera.core.delegate.photography

import com.melsatra.sdk.camera.core.model.FunctionMode
import kotlinx.coroutines.flow.FlowCollector

class ModeFetchCollector(
    private val downstream: FlowCollector<Result<SupportedPhotographyOptionsContainer>>,
    private val impl: PhotographyOptionDelegateImpl
) : FlowCollector<FunctionMode> {

    override suspend fun emit(value: FunctionMode) {
        val mode = value
        // One fetch runs per mode and is awaited before the next mode is handled.
        val result = impl.fetchAllPhotographyOptions(mode)
        downstream.emit(result)
    }
}
