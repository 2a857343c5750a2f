// Stand-in for the camera SDK's missing PtzGetEtdPowerOffEventRespMsg (outside code no registry serves): one page of the gimbal's
// power-off events, read as PtzGetEtdEventRecords lays them out.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdPowerOffEventRespMsg extends PtzDataRespMessage {

    public static final class PowerOffEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    private PowerOffEventParams[] events = new PowerOffEventParams[0];

    public PowerOffEventParams[] getPowerOffEventParamsArray() {
        return events;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - power-off";
    }

    @Override
    public void unpack(byte[] data) {
        int[] serials = PtzGetEtdEventRecords.serialNumbers(data);
        events = new PowerOffEventParams[serials.length];
        for (int i = 0; i < serials.length; i++) {
            events[i] = (PowerOffEventParams) new PowerOffEventParams().serial(serials[i]);
        }
    }
}
