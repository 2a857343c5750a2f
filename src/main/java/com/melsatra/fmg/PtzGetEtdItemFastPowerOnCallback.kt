/*
 * Handles one reply while fast power-on events are read page by page into the shared
 * fmgAnalyticsParams. A frame-1 reply with a power-on message has its entries wrapped as
 * PowerOnEvent and placed into fastPowerOnEventArray from startIndex. Then
 * delegate.ptzGetEtdItemFastPowerOn is called again with the index moved past this page. An empty
 * page or a frame-238 reply moves on to the key power-on stage at index 0. Any other reply logs
 * the frame in hex and reports code 1026 with an analytics response that holds no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOnEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemFastPowerOnCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            1 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdPowerOnEventRespMsg) {
                    val powerOnEventParamsArray = msg.powerOnEventParamsArray
                    if (powerOnEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemKeyPowerOn(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in powerOnEventParamsArray.indices) {
                        // Stops at the first index past the array; e.g. startIndex 6, two entries
                        // and size 7 store only index 6.
                        if (startIndex + i >= fmgAnalyticsParams.fastPowerOnEventArray.size) {
                            break
                        }
                        // requireNonNull throws on a null entry, ending this reply before the next
                        // page is asked for.
                        val fastPowerOnEvent = FmgAnalyticsParams.PowerOnEvent(
                            Objects.requireNonNull(
                                powerOnEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.fastPowerOnEventArray[startIndex + i] = fastPowerOnEvent
                    }
                    // The next index adds the full received count, so the example above continues
                    // from 8.
                    delegate.ptzGetEtdItemFastPowerOn(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + powerOnEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemFastPowerOn cmd invalid, ignored")
                delegate.ptzGetEtdItemKeyPowerOn(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 1 when the unpacked message is not a power-on response.
        BleLogCore.e("ptzGetEtdItemFastPowerOn error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
