/*
 * Request message carrying a single settings byte for the AI tracker; packData sends that byte
 * unchanged as a one-byte payload.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzAiTrackerSettingsWriteReqMsg extends PtzDataReqMessage {

    private final byte data;

    public PtzAiTrackerSettingsWriteReqMsg(byte data) {
        this.data = data;
    }

    @Override
    public String name() {
        return "CMD_AI_TRACKER_SETTING_WRITE";
    }

    @Override
    public byte[] packData() {
        return new byte[]{data};
    }

    @Override
    public String toString() {
        return "data: " + data;
    }

}
