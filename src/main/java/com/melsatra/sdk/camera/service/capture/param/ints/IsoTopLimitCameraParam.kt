/*
 * Reads and writes the camera's video ISO top limit for a given function mode, stored under the
 * "video_iso_top_limit" key. Writes hold a Mutex supplied by the caller, so any writers sharing
 * that Mutex cannot interleave. When forward linkage is active and the new limit is non-zero, the
 * current video exposure is read and passed to ExposureLinkageRule with the new limit. The
 * resulting exposure is written to still and video, and the exposure cache is synced. Only then is
 * the limit itself written.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.isForwardLinkageActive
import com.melsatra.sdk.camera.service.capture.param.syncExposureCache
import com.melsatra.sdk.camera.service.capture.param.thenMirrorVideoLiveIfNeeded
import com.melsatra.sdk.camera.service.capture.param.writeStillAndVideoExposure
import com.melsatra.sdk.common.exception.InvalidStateException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ISO Top Limit of video.
 *
 * When forward exposure linkage is active and the value is not zero, the linked
 * still and video exposure is rewritten before the value itself is written.
 */
class IsoTopLimitCameraParam(
    managerProvider: () -> Result<CameraAttributeManager>,
    deviceProvider: () -> Result<DeviceCore>,
    private val writeMutex: Mutex,
) : IntCameraParam("video_iso_top_limit", managerProvider, deviceProvider) {

    /**
     * Delegates to the core's fetch call; the caching or refresh behaviour is decided by the base
     * class and the core.
     */
    override suspend fun fetchFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.fetchVideoIsoTopLimit(mode)
    }

    /**
     * Delegates to the core's get call, kept separate from fetchFormCamera so the base class can
     * pick either path.
     */
    override suspend fun readFormCamera(core: DeviceCore, mode: FunctionMode): Result<Int> {
        return core.getVideoIsoTopLimit(mode)
    }

    override suspend fun writeToCamera(core: DeviceCore, mode: FunctionMode, value: Int): Result<Unit> {
        // The lock spans the exposure read, the exposure write and the limit write. This way a
        // concurrent writer cannot change exposure between reading it and writing the linked
        // result.
        return writeMutex.withLock {
            // A failed provider yields null here, and that null is handed to
            // isForwardLinkageActive as it stands.
            val manager = managerProvider().getOrNull()
            // With a value of 0, linkage is skipped and the limit is written directly.
            if (core.isForwardLinkageActive(manager)) {
                // Front-end forward linkage.
                if (value != 0) {
                    // Before writing to camera.
                    // Read exposure.
                    val sourceExposure = core.getVideoExposure(mode)
                        .fold(
                            onSuccess = { Result.success(it) },
                            onFailure = { Result.failure<Exposure>(InvalidStateException("${it.message}: Exposure is null")) },
                        )
                        .getOrElse { return Result.failure(it) }
                    // Compute exposure.
                    val targetExposure = ExposureLinkageRule.onIsoTopLimitChanged(sourceExposure, value)
                    // Write exposure.
                    writeStillAndVideoExposure(core, mode, targetExposure)
                        .onSuccess {
                            // After writing to camera.
                            // Synchronize exposure cache.
                            managerProvider().getOrNull()?.syncExposureCache(targetExposure)
                        }
                        .onFailure {
                            // This non-local return leaves withLock, releasing the lock. The limit
                            // is then never written, and the cache is not synced.
                            return Result.failure(it)
                        }
                }
            }

            // Write value.
            core.setVideoIsoTopLimit(mode, value).thenMirrorVideoLiveIfNeeded(core, mode) {
                // Writes the same value to VIDEO_LIVE. Whether this lambda runs is decided by
                // thenMirrorVideoLiveIfNeeded.
                core.setVideoIsoTopLimit(FunctionMode.VIDEO_LIVE, value)
            }
        }
    }

}
