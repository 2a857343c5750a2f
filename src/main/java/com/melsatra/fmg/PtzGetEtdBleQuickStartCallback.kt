/*
 * Handles one reply while BLE quick-start events are read page by page into the shared
 * fmgBleAnalyticsParams. A frame-2 reply carrying the expected message has its entries copied into
 * quickStartEventArray from startIndex onward. Then delegate.ptzGetEtdBleQuickStart is called
 * again with the index moved past every received entry, so the same params object keeps filling
 * across replies. An empty or null page, or a frame-238 reply, ends this stage by running
 * getNextEventRunnable. Any other reply reports code 1026 with an analytics response that holds no
 * data.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdBleQuickStartEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgBleAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore

/**
 * getNextEventRunnable is the only way this class moves on to the next stage; it runs on an empty
 * page or a frame-238 reply.
 */
class PtzGetEtdBleQuickStartCallback(
    private val getNextEventRunnable: () -> Unit,
    private val startIndex: Int,
    private val fmgBleAnalyticsParams: FmgBleAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(reqId: Long, ptzDataPacket: PtzDataPacket) {
        when (ptzDataPacket.frame.toInt()) {
            2 -> {
                val msg = ptzDataPacket.unPack()
                if (msg is PtzGetEtdBleQuickStartEventRespMsg) {
                    BleLogCore.d("ptzGetEtdBleQuickStartEvent result = $msg")
                    val quickStartEventParamsArray = msg.quickStartEventParamsArray
                    if (quickStartEventParamsArray.isNullOrEmpty()) {
                        // Continue get next event
                        getNextEventRunnable.invoke()
                        return
                    }
                    for (i in quickStartEventParamsArray.indices) {
                        // Slots past the end of the array are skipped rather than ending the loop,
                        // and every slot is skipped when the array is null; e.g. startIndex 4,
                        // three entries and size 6 store indices 4 and 5 and skip 6.
                        if (startIndex + i >= (fmgBleAnalyticsParams.quickStartEventArray?.size
                                ?: 0)
                        ) {
                            continue
                        }
                        // A null entry leaves its slot unchanged and does not stop the loop.
                        val quickStartEventParams = quickStartEventParamsArray[i] ?: continue
                        val quickStartEvent = FmgBleAnalyticsParams.QuickStartEvent(
                            quickStartEventParams
                        )
                        fmgBleAnalyticsParams.quickStartEventArray?.set(startIndex + i, quickStartEvent)
                    }
                    // The next start index counts skipped and null entries too, so the example
                    // above continues from 7.
                    delegate.ptzGetEtdBleQuickStart(
                        reqId,
                        fmgBleAnalyticsParams,
                        startIndex + quickStartEventParamsArray.size
                    )
                    return
                }
            }
            238 -> {
                BleLogCore.w("ptzGetEtdItemFastPowerOn cmd invalid, ignored")
                // Continue get next event
                getNextEventRunnable.invoke()
                return
            }
            else -> {}
        }
        // Reached for any other frame, and for frame 2 when the unpacked message is of another
        // type.
        BleLogCore.e("ptzGetEtdBleQuickStart error, frame = " + FmgCommDelegate.formatValueToHex(ptzDataPacket.frame))
        delegate.mOneDriver.driverInfoNotify(
            1026,
            reqId,
            ptzDataPacket.frame,
            FmgGetAnalyticsDataResp(reqId, null, null)
        )
    }
}
