// Stand-in for the camera SDK's capture parameters (its CameraParamImpl family, whose attribute catalog and
// preferences store are missing; outside code no registry serves): one setting of the capture as the app reads
// and writes it, each step a request to the camera answered with a Result.
package com.melsatra.sdk.camera.service.capture

class CaptureOption<T>(
    private val read: suspend () -> Result<T>,
    private val supported: suspend () -> Result<List<T>>,
    private val write: suspend (T) -> Result<Unit>
) {
    suspend fun getValue(): Result<T> = read()
    suspend fun getSupported(): Result<List<T>> = supported()

    /** A value the camera does not list as supported is refused without a request. */
    suspend fun setValue(value: T): Result<Unit> {
        val listed = supported().getOrElse { return Result.failure(it) }
        if (value !in listed) return Result.failure(IllegalArgumentException("$value is not supported (supported: $listed)"))
        return write(value)
    }
}
