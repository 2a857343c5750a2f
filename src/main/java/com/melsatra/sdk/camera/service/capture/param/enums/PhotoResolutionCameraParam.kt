/*
 * Binds the photo resolution setting to EnumCameraParam under the key "photo_resolution". It
 * converts PhotoResolution through native ints and proto names, and delegates camera access to
 * DeviceCore for each FunctionMode.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.PhotoResolution
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded

class PhotoResolutionCameraParam(
    getter: Invoker,
    setter: Invoker,
) : EnumCameraParam<PhotoResolution>("photo_resolution", getter, setter) {

    /**
     * The unknown value is the non-null UNKNOWN constant rather than null.
     */
    override fun unknowValue() = PhotoResolution.UNKNOWN

    override fun fromInt(nativeValue: Int) = PhotoResolution.nativeOf(nativeValue)

    override fun fromName(name: String) = PhotoResolution.protoOf(name)

    override fun toInt(resolution: PhotoResolution) = resolution.nativeValue

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.fetchPhotoResolution(mode)

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode) =
        core.getPhotoResolution(mode)

    // After writing, the same resolution is mirrored to the video live mode when needed.
    override suspend fun writeToCamera(
        core: DeviceCore,
        mode: FunctionMode,
        resolution: PhotoResolution,
    ) = core.setPhotoResolution(mode, resolution)
        .thenMirrorVideoLiveIfNeeded(core, mode) {
            // The mirrored write always targets FunctionMode.VIDEO_LIVE with the same resolution,
            // whatever mode was passed in. Whether it runs is left to thenMirrorVideoLiveIfNeeded,
            // given core and mode.
            core.setPhotoResolution(FunctionMode.VIDEO_LIVE, resolution)
        }
}
