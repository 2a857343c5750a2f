/*
 * Request message sending a panorama index as a one-byte payload.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzSetPanoIndexReqMsg extends PtzDataReqMessage {

    private final short index;

    public PtzSetPanoIndexReqMsg(short index) {
        this.index = index;
    }

    @Override
    public String name() {
        return "CMD_PANO_INDEX";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[1];
        // The cast keeps the low 8 bits, so index 256 is sent as 0.
        data[0] = (byte) index;
        return data;
    }

    @Override
    public String toString() {
        return "index: " + index;
    }

}
