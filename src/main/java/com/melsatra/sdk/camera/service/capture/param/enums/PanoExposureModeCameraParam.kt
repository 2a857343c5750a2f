/*
 * Wraps the pano exposure mode as an enum camera parameter that works two ways, chosen each call
 * by whether the camera lists "exposure_individual" among its supported attributes. With the
 * attribute, loading, reading and fetching use the base enum behavior. Without it, the value is
 * inferred from the current still or video exposure. Writes hold the shared writeMutex across the
 * exposure read, the linked still and video exposure write and the optional native mode write.
 */
package com.melsatra.sdk.camera.service.capture.param.enums

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.FunctionType
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.core.model.photography.PanoExposureMode
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.exposureLinkageTier
import com.melsatra.sdk.camera.service.capture.param.syncExposureCache
import com.melsatra.sdk.camera.service.capture.param.writeStillAndVideoExposure
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.log.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pano exposure mode. When the camera has no native support for the attribute, the mode is
 * derived from the current exposure program ([Exposure.ExposureProgram.ADAPTIVE] maps to
 * [PanoExposureMode.INDIVIDUAL]). A write first applies the [ExposureLinkageRule] result to
 * still and video exposure, then writes the mode itself when natively supported.
 */
internal class PanoExposureModeCameraParam(
    reader: Invoker,
    writer: Invoker,
    private val writeMutex: Mutex,
) : EnumCameraParam<PanoExposureMode>("exposure_individual", reader, writer) {

    override fun toInt(mode: PanoExposureMode): Int = mode.nativeValue

    override fun fromInt(value: Int): PanoExposureMode? = PanoExposureMode.nativeOf(value)

    override fun fromName(name: String): PanoExposureMode? = PanoExposureMode.protoOf(name)

    override fun unknowValue(): PanoExposureMode? = null

    /**
     * The fallback list holds exactly the two values that exposureToVirtualMode can return, so an
     * inferred value is always one of the supported ones.
     */
    override suspend fun supportedLoader(manager: CameraAttributeManager): Result<List<PanoExposureMode>> =
        if (manager.isNativeSupported()) {
            super.supportedLoader(manager)
        } else {
            success(listOf(PanoExposureMode.OFF, PanoExposureMode.INDIVIDUAL))
        }

    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<PanoExposureMode> =
        core.getPanoExposureMode(mode)

    override suspend fun reader(manager: CameraAttributeManager, core: DeviceCore): Result<PanoExposureMode> {
        if (manager.isNativeSupported()) return super.reader(manager, core)
        // A failure to resolve the function mode is returned unchanged; the function type then
        // decides whether video or still exposure is consulted.
        val functionMode = currentFunctionMode().getOrElse { return Result.failure(it) }
        val exp = readExposure(core, functionMode).getOrElse { return Result.failure(it) }
        return Result.success(exposureToVirtualMode(exp))
    }

    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<PanoExposureMode> =
        core.fetchPanoExposureMode(mode)

    override suspend fun fetcher(manager: CameraAttributeManager, core: DeviceCore): Result<PanoExposureMode> {
        if (manager.isNativeSupported()) return super.fetcher(manager, core)
        val functionMode = currentFunctionMode().getOrElse { return Result.failure(it) }
        val exp = fetchExposure(core, functionMode).getOrElse { return Result.failure(it) }
        return Result.success(exposureToVirtualMode(exp))
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: PanoExposureMode): Result<Unit> =
        core.setPanoExposureMode(mode, value)

    override suspend fun writer(
        manager: CameraAttributeManager,
        core: DeviceCore,
        value: PanoExposureMode,
    ): Result<Unit> {
        // The function mode is resolved before taking the lock, so every step inside the lock uses
        // this same mode.
        val functionMode = currentFunctionMode().getOrElse { return Result.failure(it) }

        writeMutex.withLock {
            // Reading under the lock means no other writer sharing writeMutex can change exposure
            // between this read and the linked write below.
            val current = readExposure(core, functionMode).getOrElse { return Result.failure(it) }
            val tier = core.exposureLinkageTier()
            // The rule is told only whether pano exposure is on: any value other than OFF, such as
            // INDIVIDUAL, passes true.
            val target = ExposureLinkageRule.onPanoExposureChanged(tier, current, value != PanoExposureMode.OFF)
            Logger.i(
                TAG,
                "panoExposure write value=$value mode=$functionMode current=${current.program}/${current.iso}/${current.shutterSpeedDoubleValue()} tier=$tier target=${target?.program} native=${manager.isNativeSupported()}",
            )
            // No linked exposure change needed when the rule yields no target
            val linked = if (target == null) {
                success(Unit)
            } else {
                // The exposure cache is synced only after both still and video exposure were
                // written successfully.
                core.writeStillAndVideoExposure(functionMode, target).onSuccess { manager.syncExposureCache(target) }
            }
            // If the linked exposure write fails, the mode itself is never written and that
            // failure is returned.
            linked.getOrElse { return Result.failure(it) }
            // Without native support the linked exposure write is the whole effect, since later
            // reads infer the mode from the exposure program.
            if (!manager.isNativeSupported()) return success(Unit)
            // The cached enum value changes only when the camera accepted the write.
            return writeToCamera(core, functionMode, value).also { result ->
                if (result.isSuccess) manager.setEnumValue(key, toInt(value))
            }
        }
    }

    private suspend fun fetchExposure(core: DeviceCore, mode: FunctionMode): Result<Exposure> {
        val exposure = if (mode.functionType == FunctionType.VIDEO) {
            core.fetchVideoExposure(mode)
        } else {
            core.fetchStillExposure(mode)
        }
        // A success passes through as is. A failure is rewrapped with the original message plus a
        // suffix, so "timeout" becomes "timeout: Exposure is null".
        val error = exposure.exceptionOrNull() ?: return exposure
        return Result.failure(InvalidStateException("${error.message}: Exposure is null"))
    }

    private suspend fun readExposure(core: DeviceCore, mode: FunctionMode): Result<Exposure> {
        val exposure = if (mode.functionType == FunctionType.VIDEO) {
            core.getVideoExposure(mode)
        } else {
            core.getStillExposure(mode)
        }
        val error = exposure.exceptionOrNull() ?: return exposure
        return Result.failure(InvalidStateException("${error.message}: Exposure is null"))
    }

    /**
     * A failed attribute lookup counts as an empty list, so the parameter falls back to the
     * inferred mode.
     */
    private fun CameraAttributeManager.isNativeSupported(): Boolean =
        supportedAttributes().getOrDefault(emptyList()).contains("exposure_individual")

    /**
     * Only the ADAPTIVE program maps to INDIVIDUAL; every other program reads as OFF.
     */
    private fun exposureToVirtualMode(exposure: Exposure): PanoExposureMode = when (exposure.program) {
        Exposure.ExposureProgram.ADAPTIVE -> PanoExposureMode.INDIVIDUAL
        else -> PanoExposureMode.OFF
    }
}
