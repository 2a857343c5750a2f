/*
 * Request callback that only logs the hex form of the response frame; it ignores requestId and
 * changes no state.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

class PtzCompositionTargetFollowCallback : FmgCommDelegate.IRequestCallback {
    override fun onRequestCallback(requestId: Long, packet: PtzDataPacket) {
        val frame = packet.frame
        BleLogCore.d("ptzCompositionTargetFollow response, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
    }
}
