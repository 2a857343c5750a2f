/*
 * Binds the "raw_capture_type" camera parameter to RawType. The conversion hooks map between
 * native integers, proto names and enum values. The read, fetch and write hooks pass the given
 * FunctionMode straight to the matching DeviceCore raw-type calls.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.RawType

/**
 * 表示镜头拍摄的 RAW 照片格式的参数。
 */
internal class RawTypeCameraParam(reader: Invoker, writer: Invoker) :
    EnumCameraParam<RawType>("raw_capture_type", reader, writer) {

    /**
     * Returns null instead of an UNKNOWN constant, so this parameter has no sentinel value.
     */
    override fun unknowValue() = null

    override fun fromInt(value: Int) = RawType.nativeOf(value)

    override fun toInt(value: RawType) = value.nativeValue

    override fun fromName(name: String) = RawType.protoOf(name)

    override suspend fun readFormCamera(
        core: DeviceCore,
        mode: FunctionMode
    ) = core.getRawType(mode)

    override suspend fun fetchFormCamera(
        core: DeviceCore,
        mode: FunctionMode
    ) = core.fetchRawType(mode)

    override suspend fun writeToCamera(
        core: DeviceCore,
        mode: FunctionMode,
        value: RawType
    ) = core.setRawType(mode, value)
}
