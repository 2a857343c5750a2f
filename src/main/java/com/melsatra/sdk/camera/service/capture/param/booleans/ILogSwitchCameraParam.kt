/*
 * Binds the boolean parameter keyed "i_log_switch" to the DeviceCore ILog switch calls, passing
 * both Invokers unchanged to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class ILogSwitchCameraParam(
    getFromService: Invoker,
    getFromCamera: Invoker
) : BooleanCameraParam("i_log_switch", getFromService, getFromCamera) {

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setILogSwitch(mode, value)
    }

    /**
     * Fetching and reading use separate core calls, fetchILogSwitch and getILogSwitch, each given
     * the mode and returning its Result untouched.
     */
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchILogSwitch(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.getILogSwitch(mode)
    }
}
