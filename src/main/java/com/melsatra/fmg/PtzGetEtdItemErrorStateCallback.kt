/*
 * Handles one reply while error-state events are read page by page into the shared
 * fmgAnalyticsParams. A frame-6 reply with the expected message has its entries written into
 * errorStateEventArray from startIndex. Then delegate.ptzGetEtdItemErrorState is called with the
 * start index moved on by the number received. An empty page or a frame-238 reply passes control
 * to the CF stage, which starts at index 0. Any other reply logs the frame in hex and reports code
 * 1026 with an analytics response that holds no data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdErrorStateEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore
import java.util.Objects

class PtzGetEtdItemErrorStateCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            6 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdErrorStateEventRespMsg) {
                    val errorStateEventParamsArray = msg.errorStateEventParamsArray
                    if (errorStateEventParamsArray.isEmpty()) {
                        // Continue get next event
                        delegate.ptzGetEtdItemCfState(reqId, fmgAnalyticsParams, 0)
                        return
                    }
                    for (i in errorStateEventParamsArray.indices) {
                        // The loop ends at the first slot beyond the array; e.g. startIndex 5,
                        // four entries and size 7 store 5 and 6 and drop the other two.
                        if (startIndex + i >= fmgAnalyticsParams.errorStateEventArray.size) {
                            break
                        }
                        // requireNonNull throws on a null entry, which aborts this reply before
                        // the next page is requested.
                        val errorStateEvent = FmgAnalyticsParams.ErrorStateEvent(
                            Objects.requireNonNull(
                                errorStateEventParamsArray[i]
                            )
                        )
                        fmgAnalyticsParams.errorStateEventArray[startIndex + i] = errorStateEvent
                    }
                    // The next index counts every received entry, so the example above asks from
                    // 9.
                    delegate.ptzGetEtdItemErrorState(
                        reqId,
                        fmgAnalyticsParams,
                        startIndex + errorStateEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemErrorState cmd invalid, ignored")
                delegate.ptzGetEtdItemCfState(reqId, fmgAnalyticsParams, 0)
                return
            }
            else -> {}
        }
        // Also reached on frame 6 when the unpacked message is not an error-state response.
        BleLogCore.e("ptzGetEtdItemErrorState error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null)
        )
    }
}
