/*
 * Immutable value holding three integer timelapse settings; equality compares all three.
 */
package com.melsatra.sdk.camera.core.model.timelapse

data class TimelapseParams(
    val durationS: Int,
    val intervalMs: Int,
    val accelerateFrequency: Int,
)
