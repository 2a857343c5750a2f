package com.melsatra.sdk.camera.core.model.photography

/** The platform's exposure modes, in the order ExposureLinkageRule lists them. */
enum class ExposureMode {
    AUTO,
    MANUAL
}
