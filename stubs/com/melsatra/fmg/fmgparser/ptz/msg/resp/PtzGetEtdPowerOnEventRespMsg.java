// Stand-in for the camera SDK's missing PtzGetEtdPowerOnEventRespMsg (outside code no registry serves): one page of the gimbal's
// power-on events, read as PtzGetEtdEventRecords lays them out.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdPowerOnEventRespMsg extends PtzDataRespMessage {

    public static final class PowerOnEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    private PowerOnEventParams[] events = new PowerOnEventParams[0];

    public PowerOnEventParams[] getPowerOnEventParamsArray() {
        return events;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - power-on";
    }

    @Override
    public void unpack(byte[] data) {
        int[] serials = PtzGetEtdEventRecords.serialNumbers(data);
        events = new PowerOnEventParams[serials.length];
        for (int i = 0; i < serials.length; i++) {
            events[i] = (PowerOnEventParams) new PowerOnEventParams().serial(serials[i]);
        }
    }
}
