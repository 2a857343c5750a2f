/*
 * Binds the "fov_type" camera parameter to FovType values through EnumCameraParam, using FovType's
 * native integer and proto-name conversions. Reads, writes and fetches go straight to the matching
 * device core calls, with no camera-type check.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.FovType
import unnamed.Invoker

class FovTypeCameraParam(
    readInvoker: Invoker,
    writeInvoker: Invoker
) : EnumCameraParam<FovType>(
    paramName = "fov_type",
    readInvoker = readInvoker,
    writeInvoker = writeInvoker
) {
    /**
     * No FovType stands for an unknown value, so null is returned.
     */
    override fun unknowValue(): FovType? {
        return null
    }

    override fun fromInt(value: Int): FovType {
        return FovType.nativeOf(value)
    }

    override fun fromName(`val`: String): FovType {
        return FovType.protoOf(`val`)
    }

    override fun toInt(from: FovType): Int {
        return from.nativeValue
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<FovType> {
        return core.getFovType(mode)
    }

    /**
     * The Result from the core setter is passed back unchanged.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, from: FovType): Result<FovType> {
        return core.setFovType(mode, from)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<FovType> {
        return core.fetchFovType(mode)
    }

}
