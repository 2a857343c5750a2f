/*
 * Suspend task that ends an extra-BLE firmware upload: it builds the end-of-update packet for the
 * given index, writes it over the extra BLE link, then reports OTA progress.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ota.OtaCmdPacketPack
import com.melsatra.inskmp.insble.BleLogCore

internal class EndUpdatePackTask(
    private val index: Int,
    private val delegate: FmgCommDelegate,
    private val requestId: Long
) : suspend () -> Unit {

    override suspend fun invoke() {
        BleLogCore.d("end handle update pack, index = $index")
        val buf = OtaCmdPacketPack.endUpdatePack(index)
        delegate.writeExtraBleData(requestId, buf!!)
        delegate.notifyOTAProgressChanged(requestId)
    }
}
