/*
 * Handles the reply to a set-DwSrc-event-state request. A response frame of 0x80 is reported to
 * the driver as status 0, and any other frame is reported with the frame value itself as the
 * status.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleLogCore

internal class DwSrcEventStateCallback(
    private val enable: Boolean,
    private val delegate: FmgCommDelegate
) :
    FmgCommDelegate.IRequestCallback {
    override fun onRequestCallback(requestId: Long, responseDataPacket: PtzDataPacket) {
        val frame = responseDataPacket.frame
        if (frame.toInt() == 0x80) {
            BleLogCore.e("setDwSrcEventState onRequestCallback, enable = $enable, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
            // The code is 1012 when enabling and 1013 when disabling, and the error branch picks
            // the same code. For example, enable = false with frame 0x81 reports 1013 with status
            // 0x81.
            delegate.mOneDriver.driverInfoNotify(
                if (enable) 1012 else 1013,
                requestId,
                0,
                null
            )
        } else {
            BleLogCore.e("setDwSrcEventState onRequestCallback error, enable = $enable, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
            delegate.mOneDriver.driverInfoNotify(
                if (!enable) 1013 else 1012,
                requestId,
                frame.toInt(),
                null
            )
        }
    }
}
