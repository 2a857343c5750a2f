/*
 * Holds a network handle together with a peer IPv6 address string.
 */
package com.melsatra.sdk.camera.core.model

data class WiFiAwareConnectHint internal constructor(
    val networkHandle: Long,
    val peerIpv6: String
)
