/*
 * Handles one reply while fast power-off events are read page by page into the shared
 * fmgAnalyticsParams. A frame-3 reply with a power-off message has its entries wrapped as
 * PowerOffEvent and stored into fastPowerOffEventArray from startIndex. Then
 * delegate.ptzGetEtdItemFastPowerOff is called again with the index past this page. An empty page
 * or a frame-238 reply moves on to the key power-off stage at index 0. Any other reply logs the
 * frame in hex and reports code 1026 with an analytics response that holds no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOffEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemFastPowerOffCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            3 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdPowerOffEventRespMsg) {
                    val powerOffEventParamsArray = msg.powerOffEventParamsArray
                    if (powerOffEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemKeyPowerOff(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in powerOffEventParamsArray.indices) {
                        // Stops at the first index past the array; e.g. startIndex 2, three
                        // entries and size 4 store 2 and 3 and leave the third entry unused.
                        if (startIndex + i >= fmgAnalyticsParams.fastPowerOffEventArray.size) {
                            break
                        }
                        // A null entry makes requireNonNull throw, so that reply ends without a
                        // follow-up call.
                        val fastPowerOffEvent = FmgAnalyticsParams.PowerOffEvent(
                            Objects.requireNonNull(
                                powerOffEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.fastPowerOffEventArray[startIndex + i] = fastPowerOffEvent
                    }
                    // The advance is by the received count, so the example above continues from 5
                    // even though only two entries were stored.
                    delegate.ptzGetEtdItemFastPowerOff(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + powerOffEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemFastPowerOff cmd invalid, ignored")
                delegate.ptzGetEtdItemKeyPowerOff(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 3 when the unpacked message is not a power-off response.
        BleLogCore.e("ptzGetEtdItemFastPowerOff error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
