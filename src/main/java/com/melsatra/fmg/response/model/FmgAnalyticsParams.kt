package com.melsatra.fmg.response.model

import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdCFEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdErrorStateEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOffEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOnEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdYaw360EventRespMsg

/**
 * The gimbal's event log, one array per kind of event, each holding up to eventCount events (a slot stays null until
 * the gimbal reports that event).
 */
class FmgAnalyticsParams(eventCount: Int) {
    val keyPowerOnEventArray = arrayOfNulls<PowerOnEvent>(eventCount)
    val fastPowerOnEventArray = arrayOfNulls<PowerOnEvent>(eventCount)
    val keyPowerOffEventArray = arrayOfNulls<PowerOffEvent>(eventCount)
    val fastPowerOffEventArray = arrayOfNulls<PowerOffEvent>(eventCount)
    val forcePowerOffEventArray = arrayOfNulls<PowerOffEvent>(eventCount)
    val errorStateEventArray = arrayOfNulls<ErrorStateEvent>(eventCount)
    val cfEventArray = arrayOfNulls<CFEvent>(eventCount)
    val yaw360EventArray = arrayOfNulls<Yaw360Event>(eventCount)

    class PowerOnEvent(params: PtzGetEtdPowerOnEventRespMsg.PowerOnEventParams) { val serialNumber = params.serial_number }
    class PowerOffEvent(params: PtzGetEtdPowerOffEventRespMsg.PowerOffEventParams) { val serialNumber = params.serial_number }
    class ErrorStateEvent(params: PtzGetEtdErrorStateEventRespMsg.ErrorStateEventParams) { val serialNumber = params.serial_number }
    class CFEvent(params: PtzGetEtdCFEventRespMsg.CFEventParams) { val serialNumber = params.serial_number }
    class Yaw360Event(params: PtzGetEtdYaw360EventRespMsg.Yaw360EventParams) { val serialNumber = params.serial_number }
}
