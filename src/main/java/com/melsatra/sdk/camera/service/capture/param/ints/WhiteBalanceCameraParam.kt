/*
 * Maps the integer "white_balance" parameter onto one of two device-core call families, picked
 * from the camera type and whether the camera config reports being merged into RS at the current
 * firmware revision. Writes convert the int to a WB and may be repeated for VIDEO_LIVE, while
 * fetches and reads unwrap the returned value field.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.WB
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded

class WhiteBalanceCameraParam(invoker: Invoker, listener: Invoker):
    IntCameraParam("white_balance", invoker, listener) {

    /**
     * Which setter is used depends on the camera type and firmware.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Int): Result<Unit> {
        // The int is converted once, so the primary write and any VIDEO_LIVE repeat send the same
        // WB.
        val wb = WB.valueOf(value)
        val type = core.getCameraType().getOrNull()
        val cfg = core.getCameraConfig().getOrNull()
        // This is false when no config is available, and a failed firmware lookup is checked as
        // revision "1.0.0" instead.
        val mergedIntoRS = cfg?.let { it.isMergedIntoRS(core.getFirmwareRevision().getOrDefault("1.0.0")) } ?: false

        // Write for the requested mode, then repeat the write for VIDEO_LIVE when needed.
        val primary = writeWbFor(core, mode, wb, type, mergedIntoRS)
        // The lambda reuses type and mergedIntoRS, so a VIDEO_LIVE repeat takes the same branch as
        // the primary write.
        return thenMirrorVideoLiveIfNeeded(primary, core, mode) {
            writeWbFor(core, FunctionMode.VIDEO_LIVE, wb, type, mergedIntoRS)
        }
    }

    private suspend fun writeWbFor(
        core: DeviceCore,
        mode: FunctionMode,
        wb: WB,
        type: CameraType?,
        mergedIntoRS: Boolean
    ): Result<Unit> {
        // The merged check must come before the list because ONE_R is also listed: a merged ONE_R
        // gets setWhiteBalanceValue, an unmerged ONE_R gets setWhiteBalance, and a null type from
        // a failed lookup falls to else.
        return when {
            type == CameraType.ONE_R && mergedIntoRS -> core.setWhiteBalanceValue(mode, wb)
            type in listOf(
                CameraType.ONE_R, CameraType.SPHERE,
                CameraType.GO_2, CameraType.ONE_X, CameraType.ONE_X2
            ) -> core.setWhiteBalance(mode, wb)
            else -> core.setWhiteBalanceValue(mode, wb)
        }
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        val type = core.getCameraType().getOrNull()
        val data =  when {
            // Unlike writes, type and merge state are queried on each call, and the config check
            // only runs for ONE_R.
            type == CameraType.ONE_R && core.getCameraConfig().getOrNull()?.let { it.isMergedIntoRS(core.getFirmwareRevision().getOrDefault("1.0.0")) } ?: false -> {
                core.fetchWhiteBalanceValue(mode)
            }
            type in listOf(CameraType.ONE_R,
                CameraType.SPHERE, CameraType.GO_2, CameraType.ONE_X, CameraType.ONE_X2)-> {
                core.fetchWhiteBalance(mode)
            }
            else -> {
                core.fetchWhiteBalanceValue(mode)
            }
        }
        // Result.map keeps a core failure as a failure.
        return data.map { it.value }
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        val type = core.getCameraType().getOrNull()
        val data = when {
            type == CameraType.ONE_R && core.getCameraConfig().getOrNull()?.let { it.isMergedIntoRS(core.getFirmwareRevision().getOrDefault("1.0.0")) } ?: false -> {
                core.getWhiteBalanceValue(mode)
            }
            type in listOf(CameraType.ONE_R,
                CameraType.SPHERE, CameraType.GO_2, CameraType.ONE_X, CameraType.ONE_X2) -> {
                core.getWhiteBalance(mode)
            }
            else -> {
                core.getWhiteBalanceValue(mode)
            }
        }
        return data.map { it.value }
    }
}
