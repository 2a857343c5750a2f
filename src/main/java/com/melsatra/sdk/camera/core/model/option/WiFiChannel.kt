/*
 * Pairs a country string with a list of integer channels.
 */
package com.melsatra.sdk.camera.core.model.option

data class WiFiChannel internal constructor(
    val country: String,
    val channelList: List<Int>,
)
