/*
 * Binds the photo size setting to EnumCameraParam under the key "photo_size_id". It converts
 * PhotoSize through native ints and proto names, and delegates fetch, read and write to DeviceCore
 * for the given FunctionMode.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.PhotoSize

class PhotoSizeCameraParam(
    getter: Invoker,
    setter: Invoker,
) : EnumCameraParam<PhotoSize>("photo_size_id", getter, setter) {

    override fun unknowValue() = PhotoSize.UNKNOWN

    override fun fromInt(nativeValue: Int) = PhotoSize.nativeOf(nativeValue)

    override fun fromName(name: String) = PhotoSize.protoOf(name)

    override fun toInt(size: PhotoSize) = size.nativeValue

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.fetchPhotoSize(mode)

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.getPhotoSize(mode)

    /**
     * Writes only to the given mode; unlike the resolution param, nothing is mirrored to video
     * live.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, size: PhotoSize) =
        core.setPhotoSize(mode, size)
}
