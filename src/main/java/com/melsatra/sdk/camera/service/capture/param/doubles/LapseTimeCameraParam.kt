/*
 * Converts a lapse-time parameter between seconds as a Double and the device's timelapse option,
 * whose interval is in milliseconds. Writes send new TimelapseParams for the mode's timelapse
 * mode, fetches query the device unless that mode is -1, and reads use getTimelapseOption.
 */
package com.melsatra.sdk.camera.service.capture.param.doubles

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.timelapse.TimelapseParams
import unnamed.Invoker

/**
 * 延时摄影间隔
 */
class LapseTimeCameraParam(
    min: Invoker,
    max: Invoker
) : DoubleCameraParam("lapse_time", min, max) {

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Double): Result<Unit> {
        // Truncates toward zero, so 2.5 s becomes 2500 ms and 0.0015 s becomes 1 ms.
        val intervalMs: Int = (value * 1000).toInt()
        // Only the interval comes from the value; capture mode and duration are always sent as 0.
        val photoTimelapseParams = TimelapseParams(
            captureMode = 0,
            intervalMs = intervalMs,
            durationMs = 0
        )
        return core.setTimelapseOption(mode.timelapseMode(), photoTimelapseParams)
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Double> {
        val timelapseMode = mode.timelapseMode()
        // -1 means no timelapse mode; only the cached option is read then
        val timelapseParams = if (timelapseMode != -1) {
            core.fetchTimelapseOption(mode.timelapseMode())
        } else {
            core.getTimelapseOption(mode.timelapseMode())
        }
        // Converts milliseconds back to seconds, so 2500 gives 2.5; a failed Result passes through
        // map unchanged.
        return timelapseParams.map { it.intervalMs / 1000.0 }
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Double> {
        val timelapseParams = core.getTimelapseOption(mode.timelapseMode())
        return timelapseParams.map { it.intervalMs / 1000.0 }
    }

}
