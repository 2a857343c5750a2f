/*
 * Binds the Iq3AMode enum to the camera parameter key "iq_3a_mode". It converts values to and from
 * names and native integers, and sends read, fetch and write calls for a given FunctionMode to the
 * matching DeviceCore 3A mode methods.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.Iq3AMode
import unnamed.Invoker

class Iq3AModeCameraParam(
    getter: Invoker,
    setter: Invoker
) : EnumCameraParam<Iq3AMode>("iq_3a_mode", getter, setter) {

    override fun unknowValue(): Iq3AMode? = null
    /**
     * The name match is exact and case-sensitive, and any unmatched name, including an empty one,
     * yields NORMAL instead of null.
     */
    override fun fromName(name: String) = Iq3AMode.values().firstOrNull { it.name == name } ?: Iq3AMode.NORMAL
    override fun fromInt(int: Int) = Iq3AMode.nativeOf(int)
    override fun toInt(value: Iq3AMode) = value.nativeValue

    override suspend fun readFormCamera(deviceCore: DeviceCore, mode: FunctionMode) =
        deviceCore.getIq3AMode(mode)

    override suspend fun fetchFormCamera(deviceCore: DeviceCore, mode: FunctionMode) =
        deviceCore.fetchIq3AMode(mode)

    override suspend fun writeToCamera(deviceCore: DeviceCore, mode: FunctionMode, value: Iq3AMode) =
        deviceCore.setIq3AMode(mode, value)

}
