/*
 * Ties the boolean camera setting keyed "p3_switch" to DeviceCore's P3 switch calls, passing both
 * invokers to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class P3SwitchCameraParam(readInvoker: Invoker, writeInvoker: Invoker) : BooleanCameraParam(
    "p3_switch", readInvoker, writeInvoker
) {
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchP3Switch(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.getP3Switch(mode)
    }

    /**
     * Passes mode and value to setP3Switch and returns its Result unchanged, so a failure reaches
     * the caller with no retry or wrapping.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setP3Switch(mode, value)
    }
}
