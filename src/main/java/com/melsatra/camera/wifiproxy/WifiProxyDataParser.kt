/*
 * Decodes raw proxy frames into connect, message or disconnect objects tagged with whether the
 * camera sent them. Unknown type bytes and malformed frames yield null. A Buffer extension
 * computes a CRC32 over the buffer's contents.
 */
package com.melsatra.camera.wifiproxy

import com.melsatra.onedriver.packet.Packet
import okio.Buffer

object WifiProxyDataParser {

    // Layout: type byte, one skipped byte, channel id, then the type-specific payload
    fun parse(data: ByteArray, byCamera: Boolean): IWifiProxyData? = try {
        // Reads consume the buffer in order, and shorts are big-endian; a frame too short for a
        // read throws and ends up as null through the catch below.
        Buffer().apply { write(data) }.run {
            when (readByte()) {
                1.toByte() -> {
                    readByte()
                    val channelId = readShort().toInt()
                    val bufferId = readShort().toInt()
                    // readByteArray takes every remaining byte, which is decoded as UTF-8.
                    val bufferAddress = readByteArray().decodeToString()
                    WifiProxyConnectData(channelId, bufferId, bufferAddress, byCamera)
                }
                2.toByte() -> {
                    readByte()
                    val channelId = readShort().toInt()
                    val messageData = readByteArray()
                    WifiProxyMessageData(channelId, messageData, byCamera)
                }
                3.toByte() -> {
                    readByte()
                    val channelId = readShort().toInt()
                    WifiProxyDisconnectData(channelId, byCamera)
                }
                else -> null
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun Buffer.crc32(): Int {
        // snapshot copies the contents without consuming them, so the buffer stays readable after
        // the checksum.
        val buffer = this.snapshot()
        val data = buffer.toByteArray()
        return Packet.crc32(data, data.size)
    }
}
