package com.melsatra.sdk.camera.core.model.photography

/** The camera's IQ 3A modes (the "iq_3a_mode" attribute); ExposureLinkageRule maps NORMAL to AUTO, PRO to MANUAL. */
enum class Iq3AMode {
    NORMAL,
    PRO
}
