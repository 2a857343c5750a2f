/*
 * Handshake request that packs protocol, phone brand, seven reserved zero bytes and a bps rate
 * into a 12-byte payload. The getters expose the stored fields, and getReserved returns the
 * internal array, so changes made through it reach the packed bytes.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

import kotlin.collections.ArraysKt;

public final class PtzShakeHandReqMsg extends PtzDataReqMessage {

    public PtzShakeHandReqMsg(short protocol, short phoneBrand, long bps) {
        this.protocol = protocol;
        this.phoneBrand = phoneBrand;
        this.bps = bps;
        // A new byte array starts all zero, so the reserved bytes are sent as zeros unless someone
        // changes them through getReserved.
        this.reserved = new byte[7];
    }

    private final short protocol;

    private final short phoneBrand;

    private final byte[] reserved;

    private final long bps;

    public final long getBps() {
        return this.bps;
    }

    public final short getPhoneBrand() {
        return this.phoneBrand;
    }

    public final short getProtocol() {
        return this.protocol;
    }

    public final byte[] getReserved() {
        return this.reserved;
    }

    @Override
    public String name() {
        return "CMD_SHAKE_HAND_REQ";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[12];
        // Protocol and phone brand are each reduced to their low byte at offsets 0 and 1.
        data[0] = (byte) protocol;
        data[1] = (byte) phoneBrand;
        ArraysKt.copyInto(reserved, data, 2, 0, reserved.length);
        // The rate is converted with longToUint32ByteArray, and only its first four bytes are
        // copied, into offsets 8 to 11.
        byte[] bpsByte = FmgByteUtils.INSTANCE.longToUint32ByteArray(bps);
        ArraysKt.copyInto(bpsByte, data, 8, 0, 4);
        return data;
    }

    @Override
    public String toString() {
        return "protocol:" + protocol + ", phoneBrand: " + phoneBrand + ", Bps:" + bps;
    }

}
