package com.melsatra.sdk.camera.core.model.capture

/** Where the camera stands in the capture cycle that the capture status events report. */
enum class CaptureStatus {
    IDLE,
    STARTING,
    WORKING,
    STOPPING
}
