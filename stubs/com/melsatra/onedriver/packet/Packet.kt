// Stand-in for the camera SDK's missing packet framing class com.melsatra.onedriver.packet.Packet (outside code no
// registry serves). Only its checksum is called here: the standard CRC-32 of the first `size` bytes.
package com.melsatra.onedriver.packet

import java.util.zip.CRC32

object Packet {
    @JvmStatic
    fun crc32(data: ByteArray, size: Int): Int = CRC32().apply { update(data, 0, size) }.value.toInt()
}
