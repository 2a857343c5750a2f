/*
 * Binds "record_resolution" to RecordResolution and picks which DeviceCore resolution call to use
 * based on the camera type. Reads and fetches follow one of three paths. ONE_X uses the mode-less
 * video resolution. ONE_X2 and X3 use the multi-video resolution when the focus sensor is FRONT or
 * REAR, and the record resolution otherwise. Any other type uses the record resolution. Writes go
 * to the video resolution on ONE_X, and otherwise to the record resolution, possibly followed by a
 * VIDEO_LIVE write.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.option.FocusSensor
import com.melsatra.sdk.camera.core.model.photography.RecordResolution
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded

/**
 * 表示镜头视频录制分辨率的参数。
 *
 * 此参数控制摄像头的视频分辨率设置，适用于不同相机型号。根据相机型号不同，可能使用不同的录制模式（如普通视频或多镜头视频）。
 */
internal class RecordResolutionCameraParam(reader: Invoker, writer: Invoker) :
    EnumCameraParam<RecordResolution>("record_resolution", reader, writer) {

    /**
     * Unlike the RAW type parameter, this one falls back to an UNKNOWN constant.
     */
    override fun unknowValue() = RecordResolution.UNKNOWN

    override fun fromInt(value: Int) = RecordResolution.nativeOf(value)

    override fun toInt(value: RecordResolution) = value.nativeValue

    override fun fromName(name: String) = RecordResolution.protoOf(name)

    override suspend fun readFormCamera(
        core: DeviceCore,
        mode: FunctionMode,
    ): Result<RecordResolution> {
        // If the camera-type query fails, getOrNull gives null and the else branch runs, so the
        // record resolution is read instead of failing.
        return when (core.getCameraType().getOrNull()) {
            CameraType.ONE_X -> core.getVideoResolution()

            CameraType.ONE_X2,
            CameraType.X3 -> {
                // 前/后单镜头时使用多镜头视频分辨率
                val focusSensor = core.getFocusSensor().getOrElse { return Result.failure(it) }
                when {
                    focusSensor in listOf(
                        FocusSensor.FRONT,
                        FocusSensor.REAR
                    ) -> core.getMultiVideoResolution(mode)

                    else -> core.getRecordResolution(mode)
                }
            }

            else -> core.getRecordResolution(mode)
        }
    }

    override suspend fun fetchFormCamera(
        core: DeviceCore,
        mode: FunctionMode
    ): Result<RecordResolution> {
        return when (core.getCameraType().getOrNull()) {
            CameraType.ONE_X -> core.fetchVideoResolution()

            CameraType.ONE_X2,
            CameraType.X3 -> {
                // If the focus-sensor fetch fails, that failure is returned at once instead of
                // guessing which resolution source to use.
                val focusSensor = core.fetchFocusSensor().getOrElse { return Result.failure(it) }
                when {
                    focusSensor in listOf(
                        FocusSensor.FRONT,
                        FocusSensor.REAR
                    ) -> core.fetchMultiVideoResolution(mode)

                    else -> core.fetchRecordResolution(mode)
                }
            }

            else -> core.fetchRecordResolution(mode)
        }
    }

    override suspend fun writeToCamera(
        core: DeviceCore,
        mode: FunctionMode,
        value: RecordResolution
    ): Result<Unit> {
        // 设置成功后按需将同一分辨率同步到视频直播模式。
        return when (core.getCameraType().getOrNull()) {
            // ONE_X writes ignore mode and skip the VIDEO_LIVE mirroring.
            CameraType.ONE_X -> core.setVideoResolution(value)

            else -> core.setRecordResolution(mode, value).thenMirrorVideoLiveIfNeeded(
                core, mode
            ) { core.setRecordResolution(FunctionMode.VIDEO_LIVE, value) }
        }
    }
}
