/*
 * Resolves the "record_duration" integer setting for each camera model and function mode. Reads go
 * through either the fetch* or the get* methods of DeviceCore, and writes go through the set*
 * methods. GO_2 looks its value up in a list of per-resolution limits. The listed models use the
 * loop-recording duration in loop mode and the max duration otherwise. Every other model uses the
 * timelapse option's duration when the mode maps to a timelapse mode, and the plain record
 * duration when it does not.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.timelapse.TimelapseParams
import com.melsatra.sdk.common.exception.RecordDurationNotFoundException
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success

/**
 * recordResolutionProvider is used only by the GO_2 read branches, where it supplies the
 * resolution that picks the matching limit.
 */
class RecordDurationCameraParam(
    private val recordResolutionProvider: suspend () -> Result<*>,
    getter: suspend (DeviceCore, FunctionMode) -> Result<Int>,
    setter: suspend (DeviceCore, FunctionMode) -> Result<Unit>
) : IntCameraParam("record_duration", getter, setter) {

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        // getOrNull turns a failed camera-type lookup into null, which is sent to the else branch.
        return when (core.getCameraType().getOrNull()) {
            CameraType.GO_2 -> {
                // getOrElse returns the failure from the whole method, so no limit is checked when
                // the list cannot be fetched.
                val resolutionRecordLimits = core.fetchResolutionRecordLimits(mode).getOrElse { return Result.failure(it) }
                // The first limit whose resolution equals the current record resolution wins
                resolutionRecordLimits.forEach { recordLimit ->
                    if (recordResolutionProvider().getOrNull() == recordLimit.recordResolution) {
                        return success(recordLimit.limit)
                    }
                }
                // Reached when the limit list is empty or no limit matches the current resolution.
                failure(RecordDurationNotFoundException())
            }

            CameraType.ACE,
            CameraType.ACE_PRO,
            CameraType.ACE_PRO_2,
            CameraType.X4_AIR,
            CameraType.X4,
            CameraType.X5,
            CameraType.X6,
            CameraType.GO_ULTRA -> {
                // Loop recording uses the plain record duration, and every other mode of these
                // models uses the max record duration.
                if (mode == FunctionMode.VIDEO_LOOP_RECORDING) {
                    core.fetchRecordDuration(mode)
                } else {
                    core.fetchMaxRecordDuration(mode)
                }
            }

            else -> {
                // -1 is the value the code treats as "no timelapse mode" for this function mode.
                val timelapseMode = mode.timelapseMode()
                if (timelapseMode != -1) {
                    // Only durationS is kept from the timelapse option, and any failure passes
                    // through map unchanged.
                    core.fetchTimelapseOption(timelapseMode).map { it.durationS }
                } else {
                    core.fetchRecordDuration(mode)
                }
            }
        }
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        // Follows the same branches as fetchFormCamera, but uses the get* calls of DeviceCore.
        return when (core.getCameraType().getOrNull()) {
            CameraType.GO_2 -> {
                val resolutionRecordLimits = core.getResolutionRecordLimits(mode).getOrElse { return Result.failure(it) }
                // The first limit whose resolution equals the current record resolution wins
                resolutionRecordLimits.forEach { recordLimit ->
                    if (recordResolutionProvider().getOrNull() == recordLimit.recordResolution) {
                        return success(recordLimit.limit)
                    }
                }
                failure(RecordDurationNotFoundException())
            }

            CameraType.ACE,
            CameraType.ACE_PRO,
            CameraType.ACE_PRO_2,
            CameraType.X4_AIR,
            CameraType.X4,
            CameraType.X5,
            CameraType.X6,
            CameraType.GO_ULTRA -> {
                if (mode == FunctionMode.VIDEO_LOOP_RECORDING) {
                    core.getRecordDuration(mode)
                } else {
                    core.getMaxRecordDuration(mode)
                }
            }

            else -> {
                val timelapseMode = mode.timelapseMode()
                if (timelapseMode != -1) {
                    core.getTimelapseOption(timelapseMode).map { it.durationS }
                } else {
                    core.getRecordDuration(mode)
                }
            }
        }
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, param: Int): Result<Unit> {
        // There is no GO_2 branch here, so GO_2 and an unknown camera type fall through to the
        // else branch.
        return when (core.getCameraType().getOrNull()) {
            CameraType.ACE,
            CameraType.ACE_PRO,
            CameraType.ACE_PRO_2,
            CameraType.X4_AIR,
            CameraType.X4,
            CameraType.X5,
            CameraType.X6,
            CameraType.GO_ULTRA -> {
                if (mode == FunctionMode.VIDEO_LOOP_RECORDING) {
                    core.setRecordDuration(mode, param)
                } else {
                    core.setMaxRecordDuration(mode, param)
                }
            }

            else -> {
                val timelapseMode = mode.timelapseMode()
                if (timelapseMode != -1) {
                    // The current option is read first so that intervalMs and accelerateFrequency
                    // are written back unchanged and only durationS is replaced. A failed read
                    // returns before anything is written.
                    val timelapseOption = core.getTimelapseOption(timelapseMode).getOrElse { return Result.failure(it) }
                    core.setTimelapseOption(
                        timelapseMode = mode.timelapseMode(),
                        timelapseParams = timelapseOption.let {
                            TimelapseParams(
                                durationS = param,
                                intervalMs = it.intervalMs,
                                accelerateFrequency = it.accelerateFrequency
                            )
                        })
                } else {
                    core.setRecordDuration(mode, param)
                }
            }
        }
    }
}
