/*
 * Pairs a timestamp with an integer time-zone value.
 */
package com.melsatra.sdk.camera.core.model.option

data class LocalTime internal constructor(
    val timestamp: Long,
    val timeZone: Int,
)
