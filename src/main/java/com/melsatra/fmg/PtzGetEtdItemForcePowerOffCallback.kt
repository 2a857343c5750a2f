/*
 * Handles one reply while forced power-off events are read page by page into the shared
 * fmgAnalyticsParams. A frame-5 reply with a power-off message has its entries wrapped as
 * PowerOffEvent and stored into forcePowerOffEventArray from startIndex. Then
 * delegate.ptzGetEtdItemForcePowerOff is called with the index advanced by the page size. An empty
 * page or a frame-238 reply moves on to the error-state stage at index 0. Any other reply logs the
 * frame in hex and reports code 1026 with an analytics response that holds no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOffEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemForcePowerOffCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            5 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdPowerOffEventRespMsg) {
                    val powerOffEventParamsArray = msg.powerOffEventParamsArray
                    if (powerOffEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemErrorState(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in powerOffEventParamsArray.indices) {
                        // Stops at the first slot beyond the array; e.g. startIndex 3, three
                        // entries and size 5 fill 3 and 4 only.
                        if (startIndex + i >= fmgAnalyticsParams.forcePowerOffEventArray.size) {
                            break
                        }
                        // A null entry makes requireNonNull throw, so the rest of the page is not
                        // stored and no next call is made.
                        val forcePowerOffEvent = FmgAnalyticsParams.PowerOffEvent(
                            Objects.requireNonNull(
                                powerOffEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.forcePowerOffEventArray[startIndex + i] = forcePowerOffEvent
                    }
                    // The advance counts every received entry, so the example above continues from
                    // 6.
                    delegate.ptzGetEtdItemForcePowerOff(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + powerOffEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemForcePowerOff cmd invalid, ignored")
                delegate.ptzGetEtdItemErrorState(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 5 when the unpacked message is not a power-off response.
        BleLogCore.e("ptzGetEtdItemForcePowerOff error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
