package com.melsatra.sdk.camera.api.param.gps

/** A GPS fix handed to the camera at the start or stop of a capture: degrees, metres, milliseconds since 1970. */
data class GpsInfo(val latitude: Double, val longitude: Double, val altitude: Double, val timestamp: Long)
