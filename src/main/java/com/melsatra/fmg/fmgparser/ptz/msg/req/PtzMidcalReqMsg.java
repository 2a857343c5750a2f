/*
 * Request message sending three Euler-angle doubles as a 24-byte payload, with each value
 * converted by FmgByteUtils and placed in order X, Y, Z.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

public final class PtzMidcalReqMsg extends PtzDataReqMessage {

    private final double[] euler;

    public PtzMidcalReqMsg(double[] euler) {
        this.euler = euler;
    }

    @Override
    public String name() {
        return "CMD_MID_CAL";
    }

    @Override
    public byte[] packData() {
        // Eight bytes per double at offsets 0, 8 and 16; euler must have at least three elements
        // or indexing throws, and any extras are not sent.
        byte[] data = new byte[24];
        byte[] eulerX = FmgByteUtils.INSTANCE.doubleToUint64ByteArray(euler[0]);
        byte[] eulerY = FmgByteUtils.INSTANCE.doubleToUint64ByteArray(euler[1]);
        byte[] eulerZ = FmgByteUtils.INSTANCE.doubleToUint64ByteArray(euler[2]);
        ArraysKt.copyInto(eulerX, data, 0, 0, eulerX.length);
        ArraysKt.copyInto(eulerY, data, 8, 0, eulerY.length);
        ArraysKt.copyInto(eulerZ, data, 16, 0, eulerZ.length);
        return data;
    }

    @Override
    public String toString() {
        return Arrays.toString(euler);
    }

}
