/*
 * Binds the boolean parameter keyed "splicing_base_enable" to the DeviceCore internal splicing
 * enable, passing both Invokers unchanged to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class InternalSplicingCameraParam(
    getFromService: Invoker,
    getFromCamera: Invoker
) : BooleanCameraParam("splicing_base_enable", getFromService, getFromCamera) {

    /**
     * Mode is ignored here and in both reads, so one enable value applies whatever FunctionMode is
     * given.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setInternalSplicingEnable(value)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchInternalSplicingEnable()
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        // Returns the core's internalSplicingEnable property directly instead of calling a method.
        return core.internalSplicingEnable
    }
}
