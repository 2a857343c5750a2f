/*
 * Binds the photo HDR setting to EnumCameraParam under the key "hdr_photo_mode". It maps
 * PhotoHdrType to and from native ints and proto names. It routes fetch, read and write to the
 * matching DeviceCore calls for the given FunctionMode.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.PhotoHdrType

class PhotoHdrCameraParam(
    getter: Invoker,
    setter: Invoker,
) : EnumCameraParam<PhotoHdrType>("hdr_photo_mode", getter, setter) {

    /**
     * Unlike the resolution and size params, there is no UNKNOWN constant here, so the unknown HDR
     * value is null.
     */
    override fun unknowValue(): PhotoHdrType? = null

    override fun fromInt(nativeValue: Int) = PhotoHdrType.nativeOf(nativeValue)

    override fun fromName(name: String) = PhotoHdrType.protoOf(name)

    override fun toInt(type: PhotoHdrType) = type.nativeValue

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.fetchPhotoHdrType(mode)

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.getPhotoHdrType(mode)

    override suspend fun writeToCamera(
        core: DeviceCore,
        mode: FunctionMode,
        type: PhotoHdrType,
    ) = core.setPhotoHdrType(mode, type)
}
