/*
 * Ties the integer parameter keyed "accelerate_frequency" to DeviceCore: each override passes the
 * FunctionMode to one DeviceCore call and returns that call's Result as it is.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

/**
 * The reader and writer Invokers go straight to IntCameraParam without being changed.
 */
class AccelerateFrequencyCameraParam(reader: Invoker, writer: Invoker) : IntCameraParam(
    "accelerate_frequency", reader, writer
) {
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.fetchAccelerateFrequency(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.getAccelerateFrequency(mode)
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Int): Result<Unit> {
        return core.setAccelerateFrequency(mode, value)
    }
}
