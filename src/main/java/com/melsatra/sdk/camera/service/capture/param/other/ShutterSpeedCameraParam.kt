/*
 * Reads, lists and writes a camera's shutter speed, using the video exposure when the function
 * mode is VIDEO and the still exposure for every other mode. The fetch and read paths first get
 * the current function mode, then pull an exposure from the device, keep only its shutter fraction
 * and store it as a string in the attribute manager. Supported values come from the manager's
 * stored options rather than from the device. A write holds the shared mutex while it reads the
 * current exposure, builds a new one with or without the linkage rule, and writes it to both still
 * and video.
 */
package com.melsatra.sdk.camera.service.capture.param.other

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.FunctionType
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.CameraParamImpl
import com.melsatra.sdk.camera.service.capture.param.isForwardLinkageActive
import com.melsatra.sdk.camera.service.capture.param.syncExposureCache
import com.melsatra.sdk.camera.service.capture.param.writeStillAndVideoExposure
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.exception.NumberConversionException
import com.melsatra.sdk.common.kotlin.Fraction
import unnamed.Invoker
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.fractionToString
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.kotlin.toFraction
import com.melsatra.sdk.common.log.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shutter speed: fetch/read from device; write is linkage-aware and serialized via [writeMutex].
 */
internal class ShutterSpeedCameraParam(
    managerProvider: Invoker<CameraAttributeManager>,
    fallbackProvider: Invoker<CapturePreferencesRepository>,
    private val writeMutex: Mutex,
) : CameraParamImpl<Fraction>("exposure_shutter_speed", managerProvider, fallbackProvider) {

    /**
     * One-shot fetch from device API only; does not read/write CameraAttributeManager or emit.
     */
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Fraction> =
        when (mode.functionType) {
            // Any function type other than VIDEO takes the still branch. A failed device call
            // becomes an InvalidStateException that keeps the original message.
            FunctionType.VIDEO -> core.fetchVideoExposure(mode)
            else -> core.fetchStillExposure(mode)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(InvalidStateException("${it.message}: Exposure is null")) }
        ).map { it.shutterSpeed }

    /**
     * Works the same way as reader, except that it goes through fetchFormCamera instead of
     * readFormCamera. A failure to resolve the mode is passed on unchanged and logged. On success
     * the manager's string value is overwritten.
     */
    override suspend fun fetcher(manager: CameraAttributeManager, core: DeviceCore): Result<Fraction> {
        return currentFunctionMode().fold(
            onSuccess = { mode -> fetchFormCamera(core, mode) },
            onFailure = { Result.failure(it) }
        ).onFailure { error ->
            Logger.e(TAG, "exposureShutterParam reader failed: ${error.message}")
        }.onSuccess { fraction ->
            manager.setAttrValue(
                "exposure_shutter_speed",
                fraction.fractionToString()
            )
        }
    }

    /**
     * Read shutter speed for [mode] via [DeviceCore.getVideoExposure] / [DeviceCore.getStillExposure].
     */
    override  suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Fraction> =
        when (mode.functionType) {
            // Same mode choice and error wrapping as fetchFormCamera, but it uses the get variants
            // of the device calls.
            FunctionType.VIDEO -> core.getVideoExposure(mode)
            else -> core.getStillExposure(mode)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(InvalidStateException("${it.message}: Exposure is null")) }
        ).map { it.shutterSpeed }

    override suspend fun reader(manager: CameraAttributeManager, core: DeviceCore): Result<Fraction> {
        return currentFunctionMode().fold(
            onSuccess = { mode -> readFormCamera(core, mode) },
            onFailure = { Result.failure(it) }
        ).onFailure { error ->
            Logger.e(TAG, "exposureShutterParam reader failed: ${error.message}")
        }.onSuccess { fraction ->
            manager.setAttrValue(
                "exposure_shutter_speed",
                fraction.fractionToString()
            )
        }
    }

    /**
     * Option strings that toFraction cannot parse are dropped silently, so one bad entry does not
     * fail the whole list.
     */
    override suspend fun supportedLoader(manager: CameraAttributeManager): Result<List<Fraction>> {
        return manager.attributeOptions("exposure_shutter_speed").fold(
            onSuccess = { options ->
                options.mapNotNull { it.toFraction() }.let { fractions ->
                    if (fractions.isEmpty()) {
                        // This happens when the option list is empty or when none of its entries
                        // parses. Callers then get a failure instead of an empty list.
                        return@let NumberConversionException("No valid shutter options for exposure_shutter_speed").failure<List<Fraction>>()
                    } else {
                        return@let fractions.success()
                    }
                }
            },
            onFailure = { Result.failure(it) }
        ).also {
            it.onSuccess { Logger.i("CameraParamFactory", "Current FunctionMode Success: ${it}") }
            it.onFailure { Logger.e("CameraParamFactory", "Current FunctionMode Failure: ${it}") }
        }

    }

    /**
     * The lock covers the whole read-modify-write, so other writers sharing this mutex cannot
     * change the exposure between the read and the write-back. Because kotlinx Mutex is not
     * reentrant, a caller that already holds it would suspend forever here.
     */
    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Fraction): Result<Unit> {
        writeMutex.withLock {
            // A failed provider gives null, and that null is still passed to the linkage check.
            val manager = managerProvider.invoke().getOrNull()
            val linked = core.isForwardLinkageActive(manager)
            // The other exposure fields are read first so they can be carried into the new
            // exposure. Returning early from inside withLock still releases the lock.
            val exposure = (when (mode.functionType) {
                FunctionType.VIDEO -> core.getVideoExposure(mode)
                else -> core.getStillExposure(mode)
            }.fold(
                onSuccess = { Result.success(it) },
                onFailure = { Result.failure(InvalidStateException("${it.message}: Exposure is null")) }
            ).getOrElse { return Result.failure(it) })

            // When linkage is active, the rule derives the whole new exposure from the old one and
            // the new shutter value. Otherwise program and ISO are kept and only the shutter
            // changes.
            val result = if(linked){
                (ExposureLinkageRule.onShutterChanged(exposure, value))
            }else{
                Exposure(exposure.program, exposure.iso, value)
            }

            // The exposure is written to both still and video, even though it was read from only
            // one of them.
            return core.writeStillAndVideoExposure(mode, result).also {
                // 保存到缓存
                if (linked && it.isSuccess){
                    // The cache is synced only after a successful linked write, because linkage
                    // may have changed fields other than the shutter.
                    managerProvider.invoke().getOrNull()?.let {
                        syncExposureCache(it, result)
                    }
                }
            }

        }

    }

    /**
     * Write the shutter speed to the device for the current mode (linkage-aware, attribute cache updated on success).
     */
    override suspend fun writer(
        manager: CameraAttributeManager,
        core: DeviceCore,
        value: Fraction,
    ): Result<Unit> {
        // Every failure, including a failure to resolve the mode, is wrapped again as an
        // InvalidStateException with a "device error" suffix.
        return currentFunctionMode().onFailure {
            Logger.e(TAG, "exposureShutterParam writer failed to g et mode: ${it.message}")
        }.fold(
            onSuccess = { mode -> writeToCamera(core, mode, value) },
            onFailure = { Result.failure(it) }
        ).fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(InvalidStateException("${it.message}: device error")) }
        ).onSuccess {
            // The value stored here is the requested shutter, not any exposure the linkage rule
            // adjusted.
            manager.setAttrValue(
                "exposure_shutter_speed",
                value.fractionToString()
            )
        }
    }
}
