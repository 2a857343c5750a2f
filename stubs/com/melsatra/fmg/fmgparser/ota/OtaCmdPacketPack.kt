// Stand-in for the camera SDK's missing com.melsatra.fmg.fmgparser.ota.OtaCmdPacketPack (outside code no registry
// serves): the command packets of the gimbal's extra BLE OTA. No file gives their layout; the end of the firmware is
// [0x06][packet count uint16], and the gimbal answers it with the result frame [0x06, 0xFF, status] that the SDK's
// ExtraBleUpgradeResultParser reads.
package com.melsatra.fmg.fmgparser.ota

object OtaCmdPacketPack {

    const val END_UPDATE: Byte = 0x06

    @JvmStatic
    fun endUpdatePack(index: Int): ByteArray? = byteArrayOf(END_UPDATE, index.toByte(), (index shr 8).toByte())
}
