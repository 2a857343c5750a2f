/*
 * Request message packing a recording flag and a touch flag into a four-byte payload.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzSetAppStatusReqMsg extends PtzDataReqMessage {

    private final short recording;

    private final short touch;

    public PtzSetAppStatusReqMsg(short recording, short touch) {
        this.recording = recording;
        this.touch = touch;
    }

    @Override
    public String name() {
        return "CMD_PANO_INDEX";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[4];
        // Recording goes in byte 0 and touch in byte 1, each cut to its low 8 bits; bytes 2 and 3
        // stay zero.
        data[0] = (byte) recording;
        data[1] = (byte) touch;
        return data;
    }

    @Override
    public String toString() {
        return "index: " + recording;
    }

}
