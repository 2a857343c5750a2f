/*
 * Exposes the video gamma mode as the "filter_mode" enum parameter, sending reads and fetches to
 * DeviceCore's gamma-mode calls for the requested function mode. A write first sets the gamma mode
 * for that mode. It then chains thenMirrorVideoLiveIfNeeded on that Result, which can repeat the
 * same value on VIDEO_LIVE when the helper decides it applies.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.VideoGammaMode
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded

class FilterModeCameraParam internal constructor(
    readInvoker: Invoker,
    writeInvoker: Invoker
) : EnumCameraParam<VideoGammaMode>("filter_mode", readInvoker, writeInvoker) {

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoGammaMode> = core.getVideoGammaMode(mode)
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: VideoGammaMode): Result<Unit> {
        return core.setVideoGammaMode(mode, value)
            .thenMirrorVideoLiveIfNeeded(core, mode) {
                // Apply the same gamma mode to the video live function mode
                core.setVideoGammaMode(FunctionMode.VIDEO_LIVE, value)
            }
    }
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<VideoGammaMode> = core.fetchVideoGammaMode(mode)

    override fun fromInt(value: Int): VideoGammaMode = VideoGammaMode.nativeOf(value)
    override fun fromName(name: String): VideoGammaMode = VideoGammaMode.protoOf(name)

    /**
     * Returning null means this parameter has no sentinel value for an unrecognised gamma mode,
     * unlike ExportType, which falls back to UNKNOWN.
     */
    override fun unknowValue(): VideoGammaMode? = null
    override fun toInt(value: VideoGammaMode): Int = value.nativeValue
}
