/*
 * Binds the exposure_bias key to the device's exposure bias calls and keeps the default precision
 * of DoubleCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.doubles

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded

class EvCameraParam(reader: Invoker, writer: Invoker) : DoubleCameraParam("exposure_bias", reader, writer) {

    override suspend fun fetchFormCamera(camera: DeviceCore, functionMode: FunctionMode): Result<Double> {
        return camera.fetchExposureBias(functionMode)
    }

    override suspend fun readFormCamera(camera: DeviceCore, functionMode: FunctionMode): Result<Double> {
        return camera.getExposureBias(functionMode)
    }

    /**
     * The value is written for the current mode first. That result and a block that sets the same
     * value in VIDEO_LIVE mode are then handed to thenMirrorVideoLiveIfNeeded together with the
     * mode.
     */
    override suspend fun writeToCamera(camera: DeviceCore, functionMode: FunctionMode, value: Double): Result<Unit> =
        camera.setExposureBias(functionMode, value)
            .thenMirrorVideoLiveIfNeeded(camera, functionMode) {
                camera.setExposureBias(FunctionMode.VIDEO_LIVE, value)
            }

}
