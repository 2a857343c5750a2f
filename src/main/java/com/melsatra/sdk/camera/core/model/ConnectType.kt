package com.melsatra.sdk.camera.core.model

/** The link a camera is reached over. */
enum class ConnectType {
    BLE,
    WIFI,
    WIFI_AWARE,
    USB
}
