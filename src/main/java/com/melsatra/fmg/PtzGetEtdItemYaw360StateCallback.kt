/*
 * Handles one reply page of yaw-360 events, and this stage reports the finished analytics data. A
 * frame-8 reply that unpacks to the yaw-360 message writes each entry into the shared
 * FmgAnalyticsParams from mStartIndex onward and requests the next page. An empty page or an
 * invalid-command reply ends the readout by notifying type 1026 with code 0 and every param
 * gathered so far. Any other frame notifies with the raw frame as the code and null params.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdYaw360EventRespMsg
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.model.FmgAnalyticsParams
import com.melsatra.inskmp.insble.BleLogCore

internal class PtzGetEtdItemYaw360StateCallback(
    private val mStartIndex: Int,
    private val mFmgAnalyticsParams: FmgAnalyticsParams,
    private val mDelegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(requestId: Long, ptzDataPacket: PtzDataPacket) {
        val frame = ptzDataPacket.frame
        if (frame == 8.toShort()) {
            val pd = ptzDataPacket.unPack()
            if (pd is PtzGetEtdYaw360EventRespMsg) {
                val array = pd.getYaw360EventParamsArray()
                if (array.size > 0) {
                    array.forEachIndexed { i, item ->
                        val eventIndex = mStartIndex + i
                        // Indices beyond the preallocated array are skipped: with mStartIndex 6, 3
                        // entries and size 8, only indices 6 and 7 are filled.
                        if (eventIndex < mFmgAnalyticsParams.yaw360EventArray.size) {
                            val currentYaw360Event = FmgAnalyticsParams.Yaw360Event(item)
                            mFmgAnalyticsParams.yaw360EventArray[eventIndex] = currentYaw360Event
                        }
                    }
                    // The next page starts at mStartIndex plus the returned count, here 6 + 3 = 9,
                    // so later entries are dropped until an empty page arrives.
                    mDelegate.ptzGetEtdItemYaw360State(requestId, mFmgAnalyticsParams, mStartIndex + array.size)
                } else {
                    // An empty page marks the end of the data, so the collected params are
                    // reported as a success.
                    mDelegate.mOneDriver.driverInfoNotify(
                        1026,
                        0,
                        FmgGetAnalyticsDataResp(requestId, mFmgAnalyticsParams)
                    )
                }
                return@onRequestCallback
            }
        }

        if (frame == 238.toShort()) {
            BleLogCore.w("ptzGetEtdItemYaw360State cmd invalid, ignored")
            // 当前分析功能不存在时,返回已获取的FmgAnalyticsParams
            mDelegate.mOneDriver.driverInfoNotify(
                1026,
                0,
                FmgGetAnalyticsDataResp(requestId, mFmgAnalyticsParams)
            )
            return@onRequestCallback
        }

        BleLogCore.e("ptzGetEtdItemYaw360State error, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
        // Earlier pages are discarded here, because the response carries null and the frame serves
        // as the error code.
        mDelegate.mOneDriver.driverInfoNotify(
            1026,
            frame,
            FmgGetAnalyticsDataResp(requestId, null)
        )
    }

}
