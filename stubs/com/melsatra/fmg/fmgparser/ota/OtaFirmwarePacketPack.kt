// Stand-in for the camera SDK's missing com.melsatra.fmg.fmgparser.ota.OtaFirmwarePacketPack (outside code no registry
// serves): cuts a firmware part for the gimbal's extra BLE OTA characteristic into packets. No file gives the packet
// layout; here each is [0x05][index uint16][up to packetSize firmware bytes], little-endian.
package com.melsatra.fmg.fmgparser.ota

object OtaFirmwarePacketPack {

    interface IOtaFirmwarePacketPack {
        fun onPackSuccess(index: Int, data: ByteArray?, packetFwDataLength: Int)
        fun onPackEnd(index: Int)
    }

    const val FIRMWARE_PACKET: Byte = 0x05

    /** Hands each packet to the listener in order, then the index after the last one as the end. */
    fun pack(firmware: ByteArray, packetSize: Int, listener: IOtaFirmwarePacketPack) {
        var index = 0
        for (start in firmware.indices step packetSize) {
            val chunk = firmware.copyOfRange(start, minOf(start + packetSize, firmware.size))
            listener.onPackSuccess(index, byteArrayOf(FIRMWARE_PACKET, index.toByte(), (index shr 8).toByte()) + chunk, chunk.size)
            index++
        }
        listener.onPackEnd(index)
    }
}
