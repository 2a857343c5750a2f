/*
 * Binds the Boolean parameter flow to the key "pure_video_enhance_switch". Each override passes
 * the current function mode, and for writes the value, straight to one matching DeviceCore call,
 * while caching and fallback stay in BooleanCameraParam.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import unnamed.Invoker

class EnhanceSwitchCameraParam(invoker: Invoker, secondInvoker: Invoker) :
    BooleanCameraParam("pure_video_enhance_switch", invoker, secondInvoker) {

    override suspend fun fetchFormCamera(cameraService: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return cameraService.fetchPureVideoEnhancSwitch(mode)
    }

    override suspend fun readFormCamera(cameraService: DeviceCore, mode: FunctionMode): Result<Boolean> {
        return cameraService.getPureVideoEnhancSwitch(mode)
    }

    override suspend fun writeToCamera(cameraService: DeviceCore, mode: FunctionMode, value: Boolean): Result<Unit> {
        return cameraService.setPureVideoEnhancSwitch(mode, value)
    }
}
