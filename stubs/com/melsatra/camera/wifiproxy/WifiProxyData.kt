// Stand-in for the camera SDK's missing Wi-Fi proxy tunnel records (outside code no registry serves), as
// WifiProxyDataParser builds them: a connect, a data and a disconnect frame of one channel.
package com.melsatra.camera.wifiproxy

sealed interface IWifiProxyData {
    val channelId: Int
    val byCamera: Boolean
}

data class WifiProxyConnectData(
    override val channelId: Int, val bufferId: Int, val bufferAddress: String, override val byCamera: Boolean
) : IWifiProxyData

class WifiProxyMessageData(override val channelId: Int, val data: ByteArray, override val byCamera: Boolean) : IWifiProxyData

data class WifiProxyDisconnectData(override val channelId: Int, override val byCamera: Boolean) : IWifiProxyData
