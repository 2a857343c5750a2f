/*
 * Binds the integer parameter keyed "photography_self_timer" to the device core's self-timer
 * calls: writes go to setPhotographySelfTimer, fetches to fetchPhotographySelfTimer and reads to
 * getPhotographySelfTimer, each for the given function mode, with the core's result returned
 * unchanged.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode

class SelfTimerCameraParam(invoker: Invoker, listener: Invoker):
    IntCameraParam("photography_self_timer", invoker, listener) {

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Int): Result<Unit> {
        return core.setPhotographySelfTimer(mode, value)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.fetchPhotographySelfTimer(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.getPhotographySelfTimer(mode)
    }
}
