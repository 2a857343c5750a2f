/*
 * Request message sending a recording-mode status as a one-byte payload.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzRecModeReqMsg extends PtzDataReqMessage {

    private final short status;

    public PtzRecModeReqMsg(short status) {
        this.status = status;
    }

    @Override
    public String name() {
        return "CMD_REC_MODE";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[1];
        // Only the low 8 bits of status survive the cast, so values above 255 wrap.
        data[0] = (byte) status;
        return data;
    }

    @Override
    public String toString() {
        return "status: " + status;
    }

}
