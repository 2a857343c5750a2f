// Stand-in for the camera SDK's missing PtzGetEtdBleQuickStartEventRespMsg (outside code no registry serves): one page of the gimbal's
// BLE quick-start events.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdBleQuickStartEventRespMsg extends PtzGetEtdEventRecords<PtzGetEtdBleQuickStartEventRespMsg.QuickStartEventParams> {

    public static final class QuickStartEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    public PtzGetEtdBleQuickStartEventRespMsg() {
        super("BLE quick-start", QuickStartEventParams::new, QuickStartEventParams[]::new);
    }

    public QuickStartEventParams[] getQuickStartEventParamsArray() {
        return events;
    }
}
