/*
 * Sets the camera's ISO as part of its combined exposure (program, ISO, shutter) and reads ISO
 * back from it, choosing the video or still exposure by the mode's function type. A write holds
 * the shared writeMutex while it reads the current exposure, builds a new one and writes it to
 * both still and video. The read paths return only the ISO field, and failures come back as
 * InvalidStateException.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.isForwardLinkageActive
import com.melsatra.sdk.camera.service.capture.param.syncExposureCache
import com.melsatra.sdk.camera.service.capture.param.writeStillAndVideoExposure
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ISO 参数实现
 *
 * ISO 写入逻辑（在 writeMutex 保护下）：
 * 1. 读取相机当前曝光 (Exposure)
 * 2. 前向联动开启时：按 ExposureLinkageRule.onIsoChanged 计算新曝光
 *    前向联动关闭时：只替换 ISO，program 与快门保持不变
 * 3. 将新曝光同时写入拍照与录像
 * 4. 前向联动开启且写入成功时，syncExposureCache 更新缓存
 */
class IsoCameraParam(
    managerProvider: Invoker,
    fallbackProvider: Invoker,
    private val writeMutex: Mutex
) : IntCameraParam("exposure_iso", managerProvider, fallbackProvider) {

    /**
     * The JVM name writeToCameraAny keeps this untyped entry point apart from the Int override for
     * Java callers.
     */
    @JvmName("writeToCameraAny")
    suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, newValue: Any): Result<Unit> {
        // Any Number is narrowed with toInt, so 400.7 becomes 400. A value that is not a Number
        // throws ClassCastException instead of returning a failure.
        return writeToCamera(core, mode, (newValue as Number).toInt())
    }

    /**
     * 重载：Int 签名
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, newValue: Int): Result<Unit> {
        // The lock makes the read, compute and write one step, so two concurrent writes cannot
        // both start from the same old exposure and overwrite each other.
        return writeMutex.withLock {
            val manager = managerProvider().getOrNull() as CameraAttributeManager?

            val forwardLinkage = core.isForwardLinkageActive(manager)

            // 读取当前曝光值
            val currentExposureResult = if (mode.functionType == com.melsatra.sdk.camera.core.model.FunctionType.VIDEO) {
                core.getVideoExposure(mode)
            } else {
                core.getStillExposure(mode)
            }
            // If the exposure cannot be read, the block returns early and nothing is written to
            // the camera.
            val currentExposure = currentExposureResult.getOrElse { e ->
                return@withLock Result.failure(
                    com.melsatra.sdk.common.exception.InvalidStateException("${e.message}: Exposure is null")
                )
            }

            // 计算新 Exposure
            val newExposure = if (forwardLinkage) {
                ExposureLinkageRule.onIsoChanged(currentExposure, newValue)
            } else {
                // For example, with (P, 100, s) and a new value of 400, the result is (P, 400, s).
                Exposure(currentExposure.program, newValue, currentExposure.shutterSpeed)
            }

            // 写入相机
            val writeResult = writeStillAndVideoExposure(core, mode, newExposure)

            // 前向联动下写成功后更新缓存
            if (forwardLinkage && writeResult.isSuccess) {
                (managerProvider().getOrNull() as CameraAttributeManager?)?.let { m ->
                    m.syncExposureCache(newExposure)
                }
            }

            // The write result is returned whether or not the cache was synced.
            writeResult
        }
    }

    /**
     * 从相机拉取值
     */
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        // Uses the fetch calls rather than the get calls that readFormCamera uses.
        val result = if (mode.functionType == com.melsatra.sdk.camera.core.model.FunctionType.VIDEO) {
            core.fetchVideoExposure(mode)
        } else {
            core.fetchStillExposure(mode)
        }
        return result.fold(
            onSuccess = { exposure -> Result.success(exposure.iso) },
            onFailure = { e -> Result.failure(
                com.melsatra.sdk.common.exception.InvalidStateException("${e.message}: Exposure is null")
            )}
        )
    }

    /**
     * 从相机读取当前值
     */
    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        // Uses the same get calls as the write path, so it sees the same exposure a write would
        // start from.
        val result = if (mode.functionType == com.melsatra.sdk.camera.core.model.FunctionType.VIDEO) {
            core.getVideoExposure(mode)
        } else {
            core.getStillExposure(mode)
        }
        return result.fold(
            onSuccess = { exposure -> Result.success(exposure.iso) },
            onFailure = { e -> Result.failure(
                com.melsatra.sdk.common.exception.InvalidStateException("${e.message}: Exposure is null")
            )}
        )
    }
}
