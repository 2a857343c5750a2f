// Stand-in for the camera SDK's missing PtzGetEtdErrorStateEventRespMsg (outside code no registry serves): one page of the gimbal's
// error-state events.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdErrorStateEventRespMsg extends PtzGetEtdEventRecords<PtzGetEtdErrorStateEventRespMsg.ErrorStateEventParams> {

    public static final class ErrorStateEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    public PtzGetEtdErrorStateEventRespMsg() {
        super("error-state", ErrorStateEventParams::new, ErrorStateEventParams[]::new);
    }

    public ErrorStateEventParams[] getErrorStateEventParamsArray() {
        return events;
    }
}
