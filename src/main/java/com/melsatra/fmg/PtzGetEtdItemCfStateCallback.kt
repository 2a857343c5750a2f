/*
 * Handles one reply while CF events are read page by page into the shared fmgAnalyticsParams. A
 * frame-7 reply with the expected message has its entries stored into cfEventArray starting at
 * startIndex. Then delegate.ptzGetEtdItemCfState is called with the index advanced by the page
 * size, so later pages land after this one. An empty page or a frame-238 reply moves on to the
 * Yaw360 stage at index 0. Anything else reports code 1026 with an analytics response that holds
 * no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdCFEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemCfStateCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            7 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdCFEventRespMsg) {
                    val cfEventParamsArray = msg.cfEventParamsArray
                    if (cfEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemYaw360State(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in cfEventParamsArray.indices) {
                        // Copying stops at the first index past cfEventArray; e.g. startIndex 8,
                        // three entries and size 10 fill 8 and 9 only.
                        if (startIndex + i >= fmgAnalyticsParams.cfEventArray.size) {
                            break
                        }
                        // A null entry makes requireNonNull throw, so the rest of the page is not
                        // stored and no next call is made.
                        val cfEvent = FmgAnalyticsParams.CFEvent(
                            Objects.requireNonNull(
                                cfEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.cfEventArray[startIndex + i] = cfEvent
                    }
                    // The advance uses the received count, not the stored count, so the example
                    // above continues from 11.
                    delegate.ptzGetEtdItemCfState(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + cfEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemCfState cmd invalid, ignored")
                delegate.ptzGetEtdItemYaw360State(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 7 when the unpacked message has another type.
        BleLogCore.e("ptzGetEtdItemCfState error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
