package com.melsatra.sdk.camera.core.model.photography

/** How a camera model links its exposure program to the platform's AUTO/MANUAL mode (ExposureLinkageRule). */
enum class ExposureLinkageTier {
    DISABLED,
    NEW_FROM_RS,
    NEW_FROM_X3,
    EXPOSURE_FIRST,
    AUTO_M_APART
}
