// Stand-in for the camera SDK's missing PtzGetEtdErrorStateEventRespMsg (outside code no registry serves): one page of the gimbal's
// error-state events, read as PtzGetEtdEventRecords lays them out.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdErrorStateEventRespMsg extends PtzDataRespMessage {

    public static final class ErrorStateEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    private ErrorStateEventParams[] events = new ErrorStateEventParams[0];

    public ErrorStateEventParams[] getErrorStateEventParamsArray() {
        return events;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - error-state";
    }

    @Override
    public void unpack(byte[] data) {
        int[] serials = PtzGetEtdEventRecords.serialNumbers(data);
        events = new ErrorStateEventParams[serials.length];
        for (int i = 0; i < serials.length; i++) {
            events[i] = (ErrorStateEventParams) new ErrorStateEventParams().serial(serials[i]);
        }
    }
}
