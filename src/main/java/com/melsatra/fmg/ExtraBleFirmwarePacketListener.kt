/*
 * Turns firmware packing events into tasks posted to the delegate instead of doing the work
 * inline. Each packed packet becomes a WritePackSuccessTask, which writes the packet and counts
 * its bytes, and the end of packing becomes an EndUpdatePackTask.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ota.OtaFirmwarePacketPack
import com.melsatra.inskmp.insble.BleLogCore

internal class ExtraBleFirmwarePacketListener(
    private val delegate: FmgCommDelegate,
    private val bean: FmgUpgradeBean,
    private val requestId: Long
) :
    OtaFirmwarePacketPack.IOtaFirmwarePacketPack {

    override fun onPackSuccess(index: Int, data: ByteArray?, packetFwDataLength: Int) {
        BleLogCore.d("upload handle pack, index = $index, packetFwDataLength = $packetFwDataLength")
        delegate.post(WritePackSuccessTask(data, bean, packetFwDataLength, index, delegate, requestId))
    }

    override fun onPackEnd(index: Int) {
        delegate.post(EndUpdatePackTask(index, delegate, requestId))
    }
}
