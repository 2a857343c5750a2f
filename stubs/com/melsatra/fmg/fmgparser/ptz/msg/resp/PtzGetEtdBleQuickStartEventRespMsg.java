// Stand-in for the camera SDK's missing PtzGetEtdBleQuickStartEventRespMsg (outside code no registry serves): one page of the gimbal's
// BLE quick-start events, read as PtzGetEtdEventRecords lays them out.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public final class PtzGetEtdBleQuickStartEventRespMsg extends PtzDataRespMessage {

    public static final class QuickStartEventParams extends PtzGetEtdEventRecords.EventParams {
    }

    private QuickStartEventParams[] events = new QuickStartEventParams[0];

    public QuickStartEventParams[] getQuickStartEventParamsArray() {
        return events;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - BLE quick-start";
    }

    @Override
    public void unpack(byte[] data) {
        int[] serials = PtzGetEtdEventRecords.serialNumbers(data);
        events = new QuickStartEventParams[serials.length];
        for (int i = 0; i < serials.length; i++) {
            events[i] = (QuickStartEventParams) new QuickStartEventParams().serial(serials[i]);
        }
    }
}
