// Stand-in for the camera SDK's missing PtzGetEtdPowerOnEventRespMsg (outside code no registry serves): one page of the gimbal's
// power-on events.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdPowerOnEventRespMsg extends PtzGetEtdEventRecords<PtzGetEtdPowerOnEventRespMsg.PowerOnEventParams> {

    public static final class PowerOnEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    public PtzGetEtdPowerOnEventRespMsg() {
        super("power-on", PowerOnEventParams::new, PowerOnEventParams[]::new);
    }

    public PowerOnEventParams[] getPowerOnEventParamsArray() {
        return events;
    }
}
