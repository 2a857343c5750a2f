/*
 * Handles the reply to the rec-mode end request by logging the frame in decimal at error level and
 * doing nothing else.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal class PtzRecModeEndCallback : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(requestId: Long, packet: PtzDataPacket) {
        BleLogCore.e("ptzRecModeEnd, frame = ${packet.frame}")
    }
}
