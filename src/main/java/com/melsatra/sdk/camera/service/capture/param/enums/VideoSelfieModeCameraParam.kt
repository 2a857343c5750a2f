/*
 * Connects the video selfie mode setting, stored under the key "video_selfie_type", to the generic
 * enum parameter base by supplying its DeviceCore read, fetch and write calls. It also converts
 * between VideoSelfieMode, its native integer and its proto name.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.VideoSelfieMode
import unnamed.Invoker

class VideoSelfieModeCameraParam(
    reader: Invoker, writer: Invoker,
) : EnumCameraParam<VideoSelfieMode>("video_selfie_type", reader, writer) {

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoSelfieMode> {
        return core.getVideoSelfieMode(mode)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoSelfieMode> {
        return core.fetchVideoSelfieMode(mode)
    }

    /**
     * This writes only to the mode passed in, with no follow-up write to VIDEO_LIVE.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: VideoSelfieMode): Result<Unit> {
        return core.setVideoSelfieMode(mode, value)
    }

    /**
     * Null means no VideoSelfieMode constant serves as the unknown value.
     */
    override fun unknowValue(): VideoSelfieMode? = null

    override fun toInt(mode: VideoSelfieMode): Int {
        return mode.nativeValue
    }

    override fun fromInt(int: Int): VideoSelfieMode? {
        return VideoSelfieMode.nativeOf(int)
    }

    override fun fromName(string: String): VideoSelfieMode? {
        return VideoSelfieMode.protoOf(string)
    }
}
