// Stand-in for the camera SDK's missing PtzGetEtdYaw360EventRespMsg (outside code no registry serves): one page of the gimbal's
// yaw-360 events, read as PtzGetEtdEventRecords lays them out.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdYaw360EventRespMsg extends PtzDataRespMessage {

    public static final class Yaw360EventParams extends PtzGetEtdEventRecords.EventParams {
    }

    private Yaw360EventParams[] events = new Yaw360EventParams[0];

    public Yaw360EventParams[] getYaw360EventParamsArray() {
        return events;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - yaw-360";
    }

    @Override
    public void unpack(byte[] data) {
        int[] serials = PtzGetEtdEventRecords.serialNumbers(data);
        events = new Yaw360EventParams[serials.length];
        for (int i = 0; i < serials.length; i++) {
            events[i] = (Yaw360EventParams) new Yaw360EventParams().serial(serials[i]);
        }
    }
}
