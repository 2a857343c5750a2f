/*
 * Binds the boolean parameter keyed "hdr_switch" to the DeviceCore HDR switch calls, passing both
 * Invokers unchanged to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class HdrSwitchCameraParam(
    getFromService: Invoker,
    getFromCamera: Invoker
) : BooleanCameraParam("hdr_switch", getFromService, getFromCamera) {

    /**
     * Passes the mode through and returns the core's Result as is, so a failed set reaches the
     * caller unchanged.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setHdrSwitch(mode, value)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchHdrSwitch(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.getHdrSwitch(mode)
    }
}
