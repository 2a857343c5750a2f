/*
 * Exposes the camera's exposure mode as an enum parameter stored under the "exposure_program"
 * attribute, and chooses between two sources by manager.isProPanelMode(). In pro panel mode the
 * value is derived from iq_3a_mode through the nested Iq3AModeCameraParam and ExposureLinkageRule.
 * Otherwise it is derived from the device's exposure program, the video ISO top limit and the
 * device's linkage tier. The fetch paths call the core's fetch methods and the read paths call its
 * get methods. Writes run under the injected writeMutex, and the attribute cache is synced only
 * after a write succeeds.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.FunctionType
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.core.model.photography.ExposureMode
import com.melsatra.sdk.camera.core.model.photography.Iq3AMode
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.CameraParamImpl
import com.melsatra.sdk.camera.service.capture.param.exposureLinkageTier
import com.melsatra.sdk.camera.service.capture.param.isProPanelMode
import com.melsatra.sdk.camera.service.capture.param.syncExposureCache
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.exception.NumberConversionException
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.kotlin.toFraction
import com.melsatra.sdk.common.log.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The mutex is passed in rather than created here, so whoever holds the same instance is
 * serialized with these writes. kotlinx Mutex is not reentrant, so a locked method here must not
 * call another locked one.
 */
internal class ExposureCameraParam(
    managerProvider: () -> Result<CameraAttributeManager>,
    deviceCoreProvider: () -> Result<DeviceCore>,
    private val writeMutex: Mutex,
) : CameraParamImpl<ExposureMode>("exposure_program", managerProvider, deviceCoreProvider) {

    /**
     * Built from the same providers as this parameter, and used only on the pro panel paths.
     */
    private val iq3AModeParam = Iq3AModeCameraParam(managerProvider, deviceCoreProvider)

    /**
     * Picks the video or still exposure by functionType, but always takes the ISO top limit from
     * the video call. An ISO failure becomes 0 and does not fail the result. An exposure failure
     * is wrapped in InvalidStateException and keeps the original message.
     */
    private suspend fun fetchExposureAndIsoTopLimit(
        core: DeviceCore,
        mode: FunctionMode,
    ): Result<Pair<Exposure, Int>> {
        val exposure = if (mode.functionType == FunctionType.VIDEO) {
            core.fetchVideoExposure(mode)
        } else {
            core.fetchStillExposure(mode)
        }.getOrElse {
            return Result.failure(InvalidStateException("${it.message}: Exposure is null"))
        }
        val iso = core.fetchVideoIsoTopLimit(mode).getOrNull() ?: 0
        return Result.success(exposure to iso)
    }

    /**
     * Same shape as fetchExposureAndIsoTopLimit, but through the core's get calls; reader and
     * writeToCamera use it.
     */
    private suspend fun readExposureAndIsoTopLimit(
        core: DeviceCore,
        mode: FunctionMode,
    ): Result<Pair<Exposure, Int>> {
        val exposure = if (mode.functionType == FunctionType.VIDEO) {
            core.getVideoExposure(mode)
        } else {
            core.getStillExposure(mode)
        }.getOrElse {
            return Result.failure(InvalidStateException("${it.message}: Exposure is null"))
        }
        val iso = core.getVideoIsoTopLimit(mode).getOrNull() ?: 0
        return Result.success(exposure to iso)
    }

    /**
     * The returned mode depends only on iq3A. The exposure read only refreshes the
     * exposure_program cache, and if it fails, the result is still success. If reading iq3A fails,
     * no refresh is attempted.
     */
    private suspend fun readProPanelMode(
        manager: CameraAttributeManager,
        readIq3AMode: suspend () -> Result<Iq3AMode>,
        readExposure: suspend (FunctionMode) -> Result<Pair<Exposure, Int>>,
    ): Result<ExposureMode> {
        val iq3A = readIq3AMode().getOrElse { return Result.failure(it) }
        // 刷新 exposure_program 缓存，失败只记录日志
        currentFunctionMode().fold(
            onSuccess = { readExposure(it) },
            onFailure = { Result.failure<Pair<Exposure, Int>>(it) },
        )
            .onSuccess {
                manager.setEnumValue("exposure_program", it.first.program.nativeValue)
            }
            .onFailure {
                Logger.w(TAG, "readProPanelMode: refresh exposure_program cache failed: ${it.message}")
            }
        return Result.success(ExposureLinkageRule.toExposureMode(iq3A))
    }

    /**
     * A null from ExposureLinkageRule means the program and ISO had no matching mode, and it is
     * reported as a parse failure.
     */
    private fun toResult(mode: ExposureMode?): Result<ExposureMode> {
        return if (mode != null) success(mode) else failure(
            NumberConversionException("Attribute 'exposure_program' cannot be parsed as enum")
        )
    }

    /**
     * The video exposure is always written first, even for still modes. A non-VIDEO mode then also
     * writes the still exposure, and a failed video write skips the still write. The combined
     * result goes to thenMirrorVideoLiveIfNeeded, whose block copies the same exposure to
     * VIDEO_LIVE.
     */
    private suspend fun writeExposure(
        core: DeviceCore,
        mode: FunctionMode,
        exposure: Exposure,
    ): Result<Unit> {
        val writeResult = core.run {
            setVideoExposure(mode, exposure).fold(
                onSuccess = {
                    when (mode.functionType) {
                        FunctionType.VIDEO -> success(Unit)
                        else -> setStillExposure(mode, exposure)
                    }
                },
                onFailure = { Result.failure(it) },
            )
        }
        // 需要时同步写入直播模式的曝光
        return thenMirrorVideoLiveIfNeeded(writeResult, core, mode) {
            core.setVideoExposure(FunctionMode.VIDEO_LIVE, exposure)
        }
    }

    private suspend fun writeProPanelMode(
        manager: CameraAttributeManager,
        core: DeviceCore,
        mode: ExposureMode,
    ): Result<Unit> {
        // 持锁完成 iq_3a_mode 切换与曝光缓存刷新
        return writeMutex.withLock {
            // Reading the current iq_3a_mode under the lock keeps the compare and the write atomic
            // with respect to other lock holders. A failed read aborts before anything is written.
            val before = iq3AModeParam.fetchValue().getOrElse { return@withLock Result.failure(it) }
            val target = ExposureLinkageRule.toIq3AMode(mode)
            // When the rule says no write is needed, the cached exposure is not refreshed either.
            if (!ExposureLinkageRule.shouldWriteIq3AMode(before, target)) return@withLock success(Unit)

            val written = iq3AModeParam.setValue(target)
            // Only a successful switch refreshes the exposure and video_iso_top_limit caches. A
            // refresh failure is logged, and the method still returns the iq_3a_mode write result.
            if (written.isSuccess) {
                currentFunctionMode().fold(
                    onSuccess = { fetchExposureAndIsoTopLimit(core, it) },
                    onFailure = { Result.failure<Pair<Exposure, Int>>(it) },
                ).onSuccess {
                    syncExposureCache(manager, it.first)
                    manager.setAttrValue("video_iso_top_limit", it.second)
                }.onFailure {
                    Logger.w(TAG, "writeProPanelMode: refresh exposure after switch failed: ${it.message}")
                }
            }
            written
        }
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<ExposureMode> {
        // Any fetch failure is returned unchanged, and the cache is left untouched.
        val (exposure, iso) = fetchExposureAndIsoTopLimit(core, mode).getOrElse {
            return Result.failure(it)
        }
        val manager = managerProvider().getOrNull()
        // The cache is updated before mapping, so it changes even when toResult then fails. A
        // missing manager just skips the update.
        manager?.setEnumValue("exposure_program", exposure.program.nativeValue)
        return toResult(ExposureLinkageRule.toExposureMode(core.exposureLinkageTier(), exposure.program, iso))
    }

    override suspend fun fetcher(
        manager: CameraAttributeManager,
        core: DeviceCore,
    ): Result<ExposureMode> {
        // Outside pro panel mode the current function mode is resolved first, and its failure is
        // returned as is.
        if (!manager.isProPanelMode()) {
            return currentFunctionMode().getOrElse { return Result.failure(it) }.let {
                fetchFormCamera(core, it)
            }
        }
        return readProPanelMode(
            manager = manager,
            readIq3AMode = { iq3AModeParam.fetchValue() },
            readExposure = { fetchExposureAndIsoTopLimit(core, it) },
        )
    }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<ExposureMode> {
        val (exposure, iso) = readExposureAndIsoTopLimit(core, mode).getOrElse {
            return Result.failure(it)
        }
        // Same as fetchFormCamera, except the exposure comes from the get calls.
        val manager = managerProvider().getOrNull()
        manager?.setEnumValue("exposure_program", exposure.program.nativeValue)
        return toResult(ExposureLinkageRule.toExposureMode(core.exposureLinkageTier(), exposure.program, iso))
    }

    override suspend fun reader(
        manager: CameraAttributeManager,
        core: DeviceCore,
    ): Result<ExposureMode> {
        // Mirrors fetcher, but on the pro panel path it uses getValue and the get-based exposure
        // read.
        if (!manager.isProPanelMode()) {
            return currentFunctionMode().getOrElse { return Result.failure(it) }.let {
                readFormCamera(core, it)
            }
        }
        return readProPanelMode(
            manager = manager,
            readIq3AMode = { iq3AModeParam.getValue() },
            readExposure = { readExposureAndIsoTopLimit(core, it) },
        )
    }

    override suspend fun supportedLoader(manager: CameraAttributeManager): Result<List<ExposureMode>> {
        if (manager.isProPanelMode()) {
            val options = manager.attributeOptions("iq_3a_mode").getOrElse { return Result.failure(it) }
            // Options are matched to Iq3AMode by exact enum name, and unknown names are silently
            // dropped.
            val iq3AModes = options.mapNotNull { Iq3AMode.entries.find { mode -> mode.name == it } }
            val modes = ExposureLinkageRule.supportedModesOfIq3A(iq3AModes)
            return if (modes.isNotEmpty()) success(modes) else failure(
                NumberConversionException("No valid exposure mode options for exposure_program")
            )
        }
        val options = manager.attributeOptions("exposure_program").getOrElse { return Result.failure(it) }
        // If the device core is unavailable, tier is null and every option is dropped below, so
        // the method returns the failure rather than an empty list.
        val tier = deviceCoreProvider().getOrNull()?.exposureLinkageTier()
        // ISO 0 is passed for each option. toSet().toList() removes duplicates when several
        // programs map to the same mode and keeps first-seen order, for example [A, B, A] becomes
        // [A, B].
        val exposureModeOptions = options.mapNotNull { key ->
            Exposure.ExposureProgram
                // 过滤 UNKNOWN 与 ADAPTIVE
                .protoOf(key).takeIf { it != Exposure.ExposureProgram.UNKNOWN && it != Exposure.ExposureProgram.ADAPTIVE }
        }.mapNotNull { tier?.let { t -> ExposureLinkageRule.toExposureMode(t, it, 0) } }.toSet().toList()
        return if (exposureModeOptions.isNotEmpty()) success(exposureModeOptions) else failure(
            NumberConversionException("No valid exposure mode options for exposure_program")
        )
    }

    /**
     * 直接写入曝光程序（绕开通用联动），ISO 与快门取自缓存。
     * 写入成功后同步缓存。
     */
    internal suspend fun writeRawProgram(
        core: DeviceCore,
        mode: FunctionMode,
        program: Exposure.ExposureProgram,
    ): Result<Unit> = writeMutex.withLock {
        // Each value falls back when the manager or the attribute is missing: ISO to 0, and the
        // shutter to AUTO_SHUTTER_SPEED. The manager is looked up separately for each value.
        val iso = managerProvider().getOrNull()?.getAttrValueInt("exposure_iso")?.getOrNull() ?: 0
        val shutter = managerProvider().getOrNull()?.getAttrValue("exposure_shutter_speed")?.getOrNull()
            ?.toFraction() ?: Exposure.AUTO_SHUTTER_SPEED
        val exposure = Exposure(program, iso, shutter)
        writeExposure(core, mode, exposure).onSuccess {
            // The method returns the writeExposure result, and a failed cache sync is not
            // reported.
            managerProvider().getOrNull()?.let { syncExposureCache(it, exposure) }
        }
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: ExposureMode): Result<Unit> {
        // 持锁完成曝光读取与写入
        return writeMutex.withLock {
            // Reading inside the lock means the mode-change decision and the write see the same
            // exposure state.
            val (exposure, iso) = readExposureAndIsoTopLimit(core, mode).getOrElse { return@withLock Result.failure(it) }
            // Unchanged writes nothing, and Write goes through writeExposure with the rule's
            // computed exposure.
            when (val change = ExposureLinkageRule.onModeChanged(core.exposureLinkageTier(), exposure, iso, value)) {
                is ExposureLinkageRule.ModeChange.Unchanged -> success(Unit)
                is ExposureLinkageRule.ModeChange.Write -> writeExposure(core, mode, change.exposure).onSuccess {
                    // Without a manager the device write still counts as success, and only the
                    // cache sync is skipped.
                    val manager = managerProvider().getOrNull() ?: return@onSuccess
                    syncExposureCache(manager, change.exposure)
                }
                // 全景独立曝光（ADAPTIVE）时拒绝切换
                is ExposureLinkageRule.ModeChange.AdaptiveBlocksManual -> failure(
                    InvalidStateException("当前处于全景独立曝光（ADAPTIVE），请先关闭 exposureIndividual 再切换到手动")
                )
            }
        }
    }

    override suspend fun writer(
        manager: CameraAttributeManager,
        core: DeviceCore,
        value: ExposureMode,
    ): Result<Unit> {
        // In pro panel mode the value is written as iq_3a_mode instead of as an exposure, and no
        // current function mode is needed.
        if (!manager.isProPanelMode()) {
            return currentFunctionMode().getOrElse { return Result.failure(it) }.let {
                writeToCamera(core, it, value)
            }
        }
        return writeProPanelMode(manager, core, value)
    }
}
