/*
 * Connects integer camera parameters to the generic parameter base through a camera attribute
 * manager. The read and fetch paths look up the current function mode, ask the camera for the
 * value in that mode, store it in the manager, and return what the manager then holds for the key.
 * The write path sends the value to the camera first and updates the manager only after the device
 * accepts it. Supported values come from the manager's option strings, parsed as integers.
 */
package com.melsatra.sdk.camera.service.capture.param.ints

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.CameraParamImpl
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.exception.NumberConversionException
import com.melsatra.sdk.common.kotlin.failure
import com.melsatra.sdk.common.kotlin.success
import com.melsatra.sdk.common.log.Logger
import unnamed.Invoker

abstract class IntCameraParam(
    key: String,
    reader: Invoker,
    writer: Invoker,
) : CameraParamImpl<Int>(key, reader, writer) {

    override suspend fun reader(manager: CameraAttributeManager, core: DeviceCore): Result<Int> {
        // If the mode lookup fails, the read returns that failure at once and the camera is never
        // queried.
        val mode = currentFunctionMode()
            .onSuccess { mode -> Logger.i(TAG, "intParam reader key=$key, mode=$mode") }
            .onFailure { e -> Logger.e(TAG, "intParam reader key=$key failed to get mode: ${e.message}") }
            .getOrElse { return Result.failure(it) }
        // Store the camera value, then answer with the value held by the attribute manager.
        readFormCamera(core, mode)
            .fold({ Result.success(it) }, { Result.failure<Int>(invalidStateException(it, key)) })
            .onSuccess { manager.setAttrValue(key, it) }
            .getOrElse { return Result.failure(it) }
        // The answer is read back from the manager rather than taken straight from the camera, so
        // callers get the key's stored form.
        return manager.getAttrValueInt(key)
    }

    override suspend fun writer(
        manager: CameraAttributeManager,
        core: DeviceCore,
        param: Int,
    ): Result<Unit> {
        val mode = currentFunctionMode()
            .onSuccess { mode -> Logger.i(TAG, "intParam writer key=$key, mode=$mode, value=$param") }
            .onFailure { e -> Logger.e(TAG, "intParam writer key=$key failed to get mode: ${e.message}") }
            .getOrElse { return Result.failure(it) }
        // A device failure becomes an InvalidStateException carrying the device's message, or
        // "device error" when the message is null.
        return writeToCamera(core, mode, param)
            .onSuccess {
                // The cache changes only after a successful write, so a failed write keeps the
                // previous stored value.
                manager.setAttrValue(key, param)
                Logger.i(TAG, "intParam writer key=$key success, value=$param")
            }
            .fold(
                { Result.success(it) },
                { e -> Result.failure(InvalidStateException(e.message ?: "device error")) },
            )
    }

    override suspend fun supportedLoader(manager: CameraAttributeManager): Result<List<Int>> {
        val options = manager.attributeOptions(key).getOrElse { return Result.failure(it) }
        // Options that are not integers are dropped, so ["1","auto","3"] gives [1,3]. An empty
        // result becomes a NumberConversionException failure.
        val ints = options.mapNotNull { it.toIntOrNull() }
            .takeIf { it.isNotEmpty() }
        if (ints != null) {
            return ints.success()
        }
        return NumberConversionException("No valid int options for $key").failure()
    }

    /**
     * Same flow as reader but uses the fetch call, and its log lines still say reader.
     */
    override suspend fun fetcher(manager: CameraAttributeManager, core: DeviceCore): Result<Int> {
        val mode = currentFunctionMode()
            .onSuccess { mode -> Logger.i(TAG, "intParam reader key=$key, mode=$mode") }
            .onFailure { e -> Logger.e(TAG, "intParam reader key=$key failed to get mode: ${e.message}") }
            .getOrElse { return Result.failure(it) }
        // Store the camera value, then answer with the value held by the attribute manager.
        fetchFormCamera(core, mode)
            .fold({ Result.success(it) }, { Result.failure<Int>(invalidStateException(it, key)) })
            .onSuccess { manager.setAttrValue(key, it) }
            .getOrElse { return Result.failure(it) }
        return manager.getAttrValueInt(key)
    }
}
