package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal class ButtonDisableCallback(private val frame: Int, private val delegate: FmgCommDelegate) :
    FmgCommDelegate.IRequestCallback {
    /**
     * Always reports under code 1013: status 0 when the response frame is 0x80, otherwise the
     * response frame value itself as the status.
     */
    override fun onRequestCallback(requestId: Long, responseDataPacket: PtzDataPacket) {
        val frame = responseDataPacket.frame.toInt()
        if (frame == 0x80) {
            delegate.mOneDriver.driverInfoNotify(
                1013,
                requestId,
                0,
                null
            )
        } else {
            BleLogCore.e("ptzSetButtonDisable error, frame = ${FmgCommDelegate.formatValueToHex(frame.toShort())}")
            delegate.mOneDriver.driverInfoNotify(
                1013,
                requestId,
                frame,
                null
            )
        }
    }
}
