/*
 * Request message carrying a single settings byte, sent unchanged as a one-byte payload.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzSettingsWriteReqMsg extends PtzDataReqMessage {

    private final byte data;

    public PtzSettingsWriteReqMsg(byte data) {
        this.data = data;
    }

    @Override
    public String name() {
        return "CMD_SETTINGS_WRITE";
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
