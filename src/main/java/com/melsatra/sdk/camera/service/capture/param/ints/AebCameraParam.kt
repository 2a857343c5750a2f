/*
 * Maps the integer parameter keyed "aeb_capture_num" onto DeviceCore's Aeb calls: fetch, read and
 * write each pass the FunctionMode straight through and return the core's Result without
 * conversion.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class AebCameraParam(reader: Invoker, writer: Invoker) : IntCameraParam(
    "aeb_capture_num", reader, writer
) {
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> =
        core.fetchAeb(mode)

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> =
        core.getAeb(mode)

    /**
     * The value is not checked here, so any range rule has to come from DeviceCore.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Int): Result<Unit> =
        core.setAeb(mode, value)
}
