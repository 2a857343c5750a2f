/*
 * Connects the video gamma mode setting, stored under the key "color_mode", to the generic enum
 * parameter base by supplying its DeviceCore read, fetch and write calls. It also converts between
 * VideoGammaMode, its native integer and its proto name. A write sets the requested mode first and
 * then hands the result to thenMirrorVideoLiveIfNeeded.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.VideoGammaMode
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded
import unnamed.Invoker

class VideoGammaModeCameraParam(
    reader: Invoker, writer: Invoker,
) : EnumCameraParam<VideoGammaMode>("color_mode", reader, writer) {

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoGammaMode> {
        return core.getVideoGammaMode(mode)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoGammaMode> {
        return core.fetchVideoGammaMode(mode)
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: VideoGammaMode): Result<Unit> {
        // Applies the same value to live video mode when mirroring is needed
        return core.setVideoGammaMode(mode, value).thenMirrorVideoLiveIfNeeded(core, mode) {
            // This live-video write is passed as a lambda, so it runs only if the helper invokes
            // it, after the primary set has returned.
            core.setVideoGammaMode(FunctionMode.VIDEO_LIVE, value)
        }
    }

    /**
     * Null means no VideoGammaMode constant serves as the unknown value.
     */
    override fun unknowValue(): VideoGammaMode? = null

    override fun toInt(mode: VideoGammaMode): Int {
        return mode.nativeValue
    }

    override fun fromInt(int: Int): VideoGammaMode? {
        return VideoGammaMode.nativeOf(int)
    }

    override fun fromName(string: String): VideoGammaMode? {
        return VideoGammaMode.protoOf(string)
    }
}
