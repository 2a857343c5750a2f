package com.melsatra.sdk.camera.core.model

/** An SDK enum that stands for a number of the camera protocol. */
interface BaseEnum {
    val nativeValue: Int
}
