/*
 * Handles one reply page of key power-on events while the analytics data is read in stages. A
 * frame-2 reply that unpacks to the power-on message copies each entry into the shared
 * FmgAnalyticsParams from startIndex onward, then asks the delegate for the next page. An empty
 * page, or an invalid-command reply, moves on to the fast power-off stage at index 0. Any other
 * frame ends the readout with an error notification that carries no params.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOnEventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore

internal class PtzGetEtdItemKeyPowerOnCallback(
    private val startIndex: Int,
    private val fmgAnalyticsParams: FmgAnalyticsParams,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(requestId: Long, ptzDataPacket: PtzDataPacket) {
        val frame = ptzDataPacket.frame
        // Frame 2 counts as success only if the payload also unpacks to the power-on message;
        // otherwise control falls through to the error path.
        if (frame == 2.toShort()) {
            val pd = ptzDataPacket.unPack()
            if (pd is PtzGetEtdPowerOnEventRespMsg) {
                val array = pd.getPowerOnEventParamsArray()
                if (array.size > 0) {
                    array.forEachIndexed { index, currentPowerOnEventParams ->
                        val powerOnEventIndex = startIndex + index
                        // Entries past the preallocated array are silently dropped: with
                        // startIndex 8, 4 entries and size 10, only indices 8 and 9 are stored.
                        if (powerOnEventIndex < fmgAnalyticsParams.keyPowerOnEventArray.size) {
                            val currentPowerOnEvent = FmgAnalyticsParams.PowerOnEvent(currentPowerOnEventParams)
                            fmgAnalyticsParams.keyPowerOnEventArray[powerOnEventIndex] = currentPowerOnEvent
                        }
                    }
                    // The next request starts after the last received entry, here 8 + 4 = 12, even
                    // when some entries were dropped.
                    delegate.ptzGetEtdItemKeyPowerOn(requestId, fmgAnalyticsParams, startIndex + array.size)
                } else {
                    // An empty page marks the end of the power-on data, so the same params object
                    // goes to the fast power-off stage, starting from index 0.
                    delegate.ptzGetEtdItemFastPowerOff(requestId, fmgAnalyticsParams, 0)
                }
                return
            }
        }

        // 238 marks the query as unsupported, and the readout continues to fast power-off rather
        // than failing.
        if (frame == 238.toShort()) {
            BleLogCore.w("ptzGetEtdItemKeyPowerOn cmd invalid, ignored")
            delegate.ptzGetEtdItemFastPowerOff(requestId, fmgAnalyticsParams, 0)
            return
        }

        BleLogCore.e("ptzGetEtdItemKeyPowerOn error, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
        // The raw frame becomes the error code and the params are null, so all results gathered so
        // far are discarded.
        delegate.mOneDriver.driverInfoNotify(1026, frame, FmgGetAnalyticsDataResp(requestId, null))
    }
}
