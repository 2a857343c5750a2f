/*
 * Binds the camera's export type setting, keyed "export_type", to the generic enum parameter
 * logic. Reads, writes and fetches pass straight to the matching DeviceCore calls for the given
 * function mode, and integer or name values are mapped through ExportType's native and proto
 * lookups.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.ExportType

class ExportTypeCameraParam internal constructor(
    readInvoker: Invoker,
    writeInvoker: Invoker
) : EnumCameraParam<ExportType>("export_type", readInvoker, writeInvoker) {

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<ExportType> = core.getExportType(mode)
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, type: ExportType): Result<Unit> = core.setExportType(mode, type)
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<ExportType> = core.fetchExportType(mode)

    override fun fromInt(value: Int): ExportType = ExportType.nativeOf(value)
    override fun fromName(name: String): ExportType = ExportType.protoOf(name)

    /**
     * An unrecognised value resolves to the ExportType.UNKNOWN entry, so this parameter always has
     * a non-null fallback.
     */
    override fun unknowValue(): ExportType = ExportType.UNKNOWN
    override fun toInt(value: ExportType): Int = value.nativeValue
}
