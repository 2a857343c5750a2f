/*
 * Handles the reply to the lost-target-follow request by logging the reply frame in hex, and it
 * reports nothing to the delegate.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal class PtzLostTargetFollowCallback : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(requestId: Long, pd: PtzDataPacket) {
        val frame = pd.frame
        BleLogCore.d("ptzLostTargetFollow response, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
    }
}
