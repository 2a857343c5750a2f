/*
 * Adapts camera parameters with double values to the CameraParamImpl contract. Each operation
 * first resolves the current function mode through currentFunctionMode() and only then calls a
 * subclass hook (fetchFormCamera, readFormCamera or writeToCamera) with that mode, so a failed
 * mode lookup skips the camera call. Writes reach the device before the CameraAttributeManager
 * cache is touched. Supported values come from the manager's option strings, not from the camera.
 */
package com.melsatra.sdk.camera.service.capture.param.doubles

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.CameraParamImpl
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.exception.NumberConversionException
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.log.Logger

/**
 * precision defaults to 1 and is used only as the third argument to setAttrValue when a written
 * value is cached.
 */
abstract class DoubleCameraParam(
    key: String,
    reader: Invoker,
    writer: Invoker,
    private val precision: Int = 1
) : CameraParamImpl<Double>(key, reader, writer) {

    override suspend fun writer(attributeManager: CameraAttributeManager, camera: DeviceCore, value: Double): Result<Unit> {
        val result = currentFunctionMode().fold(
            onSuccess = { writeToCamera(camera, it, value) },
            onFailure = { Result.failure(it) },
        )
        // The local attribute cache is only updated once the camera accepted the value
        if (result.isSuccess) {
            attributeManager.setAttrValue(key, value, precision)
        }
        // A failed mode lookup and a rejected write both end up here, so callers get one
        // InvalidStateException whose message is the original message followed by ": device
        // error".
        return result.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(InvalidStateException("${it.message}: device error")) },
        )
    }

    /**
     * fetcher and reader differ only in the hook they call, fetchFormCamera versus readFormCamera.
     * A failed mode lookup is logged, and then that failure and any hook failure both pass through
     * invalidStateException(key).
     */
    override suspend fun fetcher(attributeManager: CameraAttributeManager, camera: DeviceCore): Result<Double> {
        return currentFunctionMode()
            .onSuccess {
                Logger.i(TAG, "intParam reader key=${key}, mode=${it}")
            }
            .onFailure {
                Logger.e(TAG, "intParam reader key=${key} failed to get mode: ${it.message}")
            }
            .fold(
                onSuccess = { fetchFormCamera(camera, it) },
                onFailure = { Result.failure(it) },
            )
            .fold(
                onSuccess = { Result.success(it) },
                onFailure = {
                    Result.failure(it.invalidStateException(key))
                }
            )
    }

    override suspend fun reader(attributeManager: CameraAttributeManager, camera: DeviceCore): Result<Double> {
        return currentFunctionMode()
            .onSuccess {
                Logger.i(TAG, "intParam reader key=${key}, mode=${it}")
            }
            .onFailure {
                Logger.e(TAG, "intParam reader key=${key} failed to get mode: ${it.message}")
            }
            .fold(
                onSuccess = { readFormCamera(camera, it) },
                onFailure = { Result.failure(it) },
            )
            .fold(
                onSuccess = { Result.success(it) },
                onFailure = {
                    Result.failure(it.invalidStateException(key))
                }
            )
    }

    /**
     * For options ["0.5", "abc"] this yields [0.5]. If no option parses, or the list is empty, the
     * result is a NumberConversionException failure rather than an empty collection. Errors from
     * attributeOptions pass through unchanged.
     */
    override suspend fun supportedLoader(attributeManager: CameraAttributeManager): Result<Collection<Double>> =
        attributeManager.attributeOptions(key).fold(
            onSuccess = { options ->
                // Options that cannot be parsed as a double are skipped
                options.mapNotNull { it.toDoubleOrNull() }
                    .takeIf { it.isNotEmpty() }
                    ?.success()
                    ?: NumberConversionException("No valid double options for ${key}").failure()
            },
            onFailure = { Result.failure(it) },
        )
}
