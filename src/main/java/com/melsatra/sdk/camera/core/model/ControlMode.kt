package com.melsatra.sdk.camera.core.model

/** How a capture in a function mode ends: by itself once started (a photo), or when it is stopped. */
enum class ControlMode {
    MANUAL_START_AUTO_STOP,
    MANUAL_START_MANUAL_STOP
}
