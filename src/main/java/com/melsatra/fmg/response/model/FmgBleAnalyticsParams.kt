package com.melsatra.fmg.response.model

import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdBleQuickStartEventRespMsg

/** The gimbal's BLE event log: up to eventCount quick starts (a slot stays null until reported). */
class FmgBleAnalyticsParams(eventCount: Int) {
    val quickStartEventArray: Array<QuickStartEvent?>? = arrayOfNulls(eventCount)

    class QuickStartEvent(params: PtzGetEtdBleQuickStartEventRespMsg.QuickStartEventParams) { val serialNumber = params.serial_number }
}
