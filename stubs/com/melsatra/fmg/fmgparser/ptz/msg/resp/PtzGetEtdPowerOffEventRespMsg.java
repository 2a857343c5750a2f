// Stand-in for the camera SDK's missing PtzGetEtdPowerOffEventRespMsg (outside code no registry serves): one page of the gimbal's
// power-off events.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdPowerOffEventRespMsg extends PtzGetEtdEventRecords<PtzGetEtdPowerOffEventRespMsg.PowerOffEventParams> {

    public static final class PowerOffEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    public PtzGetEtdPowerOffEventRespMsg() {
        super("power-off", PowerOffEventParams::new, PowerOffEventParams[]::new);
    }

    public PowerOffEventParams[] getPowerOffEventParamsArray() {
        return events;
    }
}
