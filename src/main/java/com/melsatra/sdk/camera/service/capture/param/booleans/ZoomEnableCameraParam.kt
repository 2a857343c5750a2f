/*
 * Ties the boolean camera setting keyed "undamage_zoom" to DeviceCore's double zoom enable calls,
 * passing both invokers to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

/**
 * The key "undamage_zoom" differs from the DoubleZoomEnable names on core. Each override sends its
 * mode, plus the value for writes, to the matching DoubleZoomEnable call and returns core's Result
 * unchanged.
 */
class ZoomEnableCameraParam(readInvoker: Invoker, writeInvoker: Invoker) : BooleanCameraParam(
    "undamage_zoom", readInvoker, writeInvoker
) {
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchDoubleZoomEnable(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.getDoubleZoomEnable(mode)
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setDoubleZoomEnable(mode, value)
    }
}
