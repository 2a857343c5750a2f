// Stand-in for the camera SDK's missing PtzGetEtdYaw360EventRespMsg (outside code no registry serves): one page of the gimbal's
// yaw-360 events.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdYaw360EventRespMsg extends PtzGetEtdEventRecords<PtzGetEtdYaw360EventRespMsg.Yaw360EventParams> {

    public static final class Yaw360EventParams extends PtzGetEtdEventRecords.EventParams {
    }

    public PtzGetEtdYaw360EventRespMsg() {
        super("yaw-360", Yaw360EventParams::new, Yaw360EventParams[]::new);
    }

    public Yaw360EventParams[] getYaw360EventParamsArray() {
        return events;
    }
}
