/*
 * Binds LensAccessoryType to the parameter key "lens_accessory_type". It converts values to and
 * from names and native integers, and sends read, fetch and write requests for a given
 * FunctionMode to DeviceCore's lens accessory info methods.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.LensAccessoryType
import unnamed.Invoker

class LensAccessoryParam(
    getter: Invoker,
    setter: Invoker
) : EnumCameraParam<LensAccessoryType>("lens_accessory_type", getter, setter) {

    override fun unknowValue(): LensAccessoryType? = null
    /**
     * Name lookup is left to protoOf, so how unmatched names are handled is up to that method.
     */
    override fun fromName(name: String) = LensAccessoryType.protoOf(name)
    override fun fromInt(int: Int) = LensAccessoryType.nativeOf(int)
    override fun toInt(value: LensAccessoryType) = value.nativeValue

    override suspend fun readFormCamera(deviceCore: DeviceCore, mode: FunctionMode) =
        deviceCore.getLensAccessoryInfo(mode)

    override suspend fun fetchFormCamera(deviceCore: DeviceCore, mode: FunctionMode) =
        deviceCore.fetchLensAccessoryInfo(mode)

    override suspend fun writeToCamera(deviceCore: DeviceCore, mode: FunctionMode, value: LensAccessoryType) =
        deviceCore.setLensAccessoryInfo(mode, value)

}
