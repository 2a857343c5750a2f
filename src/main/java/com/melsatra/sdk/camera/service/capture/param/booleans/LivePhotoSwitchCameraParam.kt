/*
 * Binds the boolean parameter keyed "live_photo_switch" to the DeviceCore live photo mode calls,
 * passing both Invokers unchanged to BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class LivePhotoSwitchCameraParam(
    getFromService: Invoker,
    getFromCamera: Invoker
) : BooleanCameraParam("live_photo_switch", getFromService, getFromCamera) {

    /**
     * The switch maps onto setLivePhotoMode, fetchLivePhotoMode and getLivePhotoMode, each given
     * the mode, with their Results returned as they come.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return core.setLivePhotoMode(mode, value)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.fetchLivePhotoMode(mode)
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return core.getLivePhotoMode(mode)
    }
}
