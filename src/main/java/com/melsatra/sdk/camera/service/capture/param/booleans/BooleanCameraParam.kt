/*
 * Treats one camera setting as a Boolean. The value is read from the device under the current
 * function mode and cached as text in the attribute manager; if the device path fails, the cached
 * text is parsed instead. Writes reach the device first and are cached only after they succeed.
 * Subclasses supply the three device calls and the key.
 */
package com.melsatra.sdk.camera.service.capture.param.booleans

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.camera.service.capture.param.CameraParamImpl
import com.melsatra.sdk.common.exception.InvalidStateException
import com.melsatra.sdk.common.exception.NumberConversionException
import unnamed.Invoker

abstract class BooleanCameraParam(name: String, invoker: Invoker, secondInvoker: Invoker) : CameraParamImpl<Boolean>(name, invoker, secondInvoker) {

    // 1. Fetcher: 顺序是 Remote -> Persistent
    override suspend fun fetcher(attributeManager: CameraAttributeManager, cameraService: DeviceCore): Result<Boolean> {
        // Remote First
        val remoteResult = currentFunctionMode().fold(
            onSuccess = { mode -> fetchFormCamera(cameraService, mode) },
            onFailure = { Result.failure(it) }
        ).fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(invalidStateException(it, key)) }
        ).onSuccess { value ->
            attributeManager.setAttrValue(key, value.toString())
        }.onFailure { throwable ->
            return parseFetcherLocal(attributeManager)
        }

        // Reached only when the device succeeds. The return inside onFailure exits fetcher itself
        // because onFailure is inline, so a device error is dropped in favour of the cached value.
        return remoteResult
    }

    /**
     * Accepts exactly "true" or "false" (case-sensitive) or an integer where any nonzero value is
     * true: "1" gives true, "0" gives false, and "TRUE" or "yes" gives a failure. A failed lookup
     * passes through unchanged.
     */
    private fun parseFetcherLocal(attributeManager: CameraAttributeManager): Result<Boolean> {
        // Persistent Second
        return attributeManager.getAttrValue(key).mapCatching { value ->
            value.toBooleanStrictOrNull()
                ?: value.toIntOrNull()?.let { it != 0 }
                ?: throw NumberConversionException("Attribute '$key' cannot be parsed as Boolean")
        }
    }

    // 2. Reader: 顺序是 Remote -> Persistent
    override suspend fun reader(attributeManager: CameraAttributeManager, cameraService: DeviceCore): Result<Boolean> {
        // Remote First
        val remoteResult = currentFunctionMode().fold(
            onSuccess = { mode -> readFormCamera(cameraService, mode) },
            onFailure = { Result.failure(it) }
        ).fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(invalidStateException(it, key)) }
        ).onSuccess { value ->
            attributeManager.setAttrValue(key, value.toString())
        }.onFailure { throwable ->
            return parseReaderLocal(attributeManager)
        }

        // Same fallback as fetcher: any failure, including the mode lookup, returns the parsed
        // cached value instead.
        return remoteResult
    }

    private fun parseReaderLocal(attributeManager: CameraAttributeManager): Result<Boolean> {
        // Persistent Second
        return attributeManager.getAttrValue(key).mapCatching { value ->
            value.toBooleanStrictOrNull()
                ?: value.toIntOrNull()?.let { it != 0 }
                ?: throw NumberConversionException("Attribute '$key' cannot be parsed as Boolean")
        }
    }

    // 3. SupportedLoader
    override suspend fun supportedLoader(attributeManager: CameraAttributeManager): Result<List<Boolean>> {
        // Options that parse neither way are dropped rather than failing: ["0","1","x"] gives
        // [false, true]. An empty or all-invalid list becomes a NumberConversionException failure.
        return attributeManager.attributeOptions(key).mapCatching { stringOptions ->
            stringOptions.mapNotNull {
                it.toBooleanStrictOrNull() ?: it.toIntOrNull()?.let { num -> num != 0 }
            }.takeIf { it.isNotEmpty() } ?: throw NumberConversionException("No valid boolean options for $key")
        }
    }

    // 4. Writer
    override suspend fun writer(
        attributeManager: CameraAttributeManager,
        cameraService: DeviceCore,
        value: Boolean
    ): Result<Unit> {
        return currentFunctionMode().fold(
            onSuccess = { mode -> writeToCamera(cameraService, mode, value) },
            onFailure = { Result.failure(it) }
        ).onSuccess {
            // The cache is written only after the device accepts the value, so a failed write
            // leaves the stored text unchanged. recoverCatching then turns any failure, from the
            // mode lookup or the device, into an InvalidStateException failure.
            attributeManager.setAttrValue(key, value.toString())
        }.recoverCatching { throwable ->
            throw InvalidStateException("${throwable.message}: device error")
        }
    }
}
