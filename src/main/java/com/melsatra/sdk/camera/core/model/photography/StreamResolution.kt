package com.melsatra.sdk.camera.core.model.photography

import com.melsatra.sdk.camera.core.model.BaseEnum
import insta360.messages.VideoResolution

/**
 * A camera stream's size and frame rate; nativeValue is the number of the protocol's VideoResolution.
 */
data class StreamResolution(val width: Int, val height: Int, val fps: Int, override val nativeValue: Int) : BaseEnum {

    companion object {
        private fun of(resolution: VideoResolution, width: Int, height: Int, fps: Int) =
            StreamResolution(width, height, fps, resolution.value)

        val STREAM_1280_960_30FPS = of(VideoResolution.RES_1280_960P30, 1280, 960, 30)
        val STREAM_424_240_15FPS = of(VideoResolution.RES_424_240P15, 424, 240, 15)
    }
}
