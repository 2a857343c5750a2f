/*
 * Handles one reply while key power-off events are read page by page into the shared
 * fmgAnalyticsParams. A frame-4 reply with a power-off message has its entries wrapped as
 * PowerOffEvent and written into keyPowerOffEventArray from startIndex. Then
 * delegate.ptzGetEtdItemKeyPowerOff is called again with the index past this page. An empty page
 * or a frame-238 reply moves on to the forced power-off stage at index 0. Any other reply logs the
 * frame in hex and reports code 1026 with an analytics response that holds no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOffEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemKeyPowerOffCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            4 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdPowerOffEventRespMsg) {
                    val powerOffEventParamsArray = msg.powerOffEventParamsArray
                    if (powerOffEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemForcePowerOff(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in powerOffEventParamsArray.indices) {
                        // Stops at the first index past the array; e.g. startIndex 0, five entries
                        // and size 3 store 0 to 2 and drop the rest.
                        if (startIndex + i >= fmgAnalyticsParams.keyPowerOffEventArray.size) {
                            break
                        }
                        // requireNonNull throws on a null entry, so that reply ends without
                        // requesting the next page.
                        val keyPowerOffEvent = FmgAnalyticsParams.PowerOffEvent(
                            Objects.requireNonNull(
                                powerOffEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.keyPowerOffEventArray[startIndex + i] = keyPowerOffEvent
                    }
                    // The next index uses the received count, so the example above continues from
                    // 5.
                    delegate.ptzGetEtdItemKeyPowerOff(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + powerOffEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemKeyPowerOff cmd invalid, ignored")
                delegate.ptzGetEtdItemForcePowerOff(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 4 when the unpacked message is not a power-off response.
        BleLogCore.e("ptzGetEtdItemKeyPowerOff error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
