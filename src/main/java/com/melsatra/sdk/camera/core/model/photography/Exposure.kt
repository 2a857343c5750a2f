package com.melsatra.sdk.camera.core.model.photography

import com.melsatra.sdk.common.kotlin.Fraction

/**
 * One exposure setting of a function mode: program, ISO (0 = automatic) and shutter speed (0 = automatic).
 */
data class Exposure(
    val program: ExposureProgram,
    val iso: Int,
    val shutterSpeed: Fraction
) {

    fun isAutoShutterSpeed(): Boolean = shutterSpeed.numerator == 0L

    fun shutterSpeedDoubleValue(): Double = shutterSpeed.toDouble()

    /** The camera's exposure programs; nativeValue is the number of insta360.messages.ExposureOptions.Program. */
    enum class ExposureProgram(val nativeValue: Int) {
        AUTO(0),
        ISO_PRIORITY(1),
        SHUTTER_PRIORITY(2),
        MANUAL(3),
        ADAPTIVE(4),
        FULL_AUTO(5),
        UNKNOWN(-1);
    }

    companion object {
        @JvmField
        val AUTO_SHUTTER_SPEED = Fraction(0, 1)
    }
}
