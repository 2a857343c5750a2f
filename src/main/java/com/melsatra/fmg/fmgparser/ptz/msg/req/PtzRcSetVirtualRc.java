/*
 * Request message sending a virtual remote-control x and y as a two-byte payload, x first.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzRcSetVirtualRc extends PtzDataReqMessage {

    private final short x;

    private final short y;

    public PtzRcSetVirtualRc(short x, short y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String name() {
        return "CMD_VIRTUAL_RC";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[2];
        // Each short is narrowed to its low byte, so 300 (0x12C) goes out as 0x2C, which is 44.
        data[0] = (byte) x;
        data[1] = (byte) y;
        return data;
    }

    @Override
    public String toString() {
        return "x: " + x + " y: " + y;
    }

}
