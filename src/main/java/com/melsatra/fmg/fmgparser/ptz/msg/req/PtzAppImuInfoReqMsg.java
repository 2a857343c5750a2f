/*
 * Request message sending four floats, named as a quaternion's W, I, J and K parts, as a 16-byte
 * payload. packData converts each float with FmgByteUtils and places the results back to back. The
 * array is held by reference through the constructor and setter, so later changes by the caller
 * show up in the next packData call.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

public final class PtzAppImuInfoReqMsg extends PtzDataReqMessage {

    public PtzAppImuInfoReqMsg(float[] _floats) {
        floats = _floats;
    }

    private float[] floats;

    public final float[] getFloats() {
        return floats;
    }

    public final void setFloats(float[] _floats) {
        floats = _floats;
    }

    @Override
    public String name() {
        return "CMD_APP_IMU_INFO";
    }

    @Override
    public byte[] packData() {
        // Offsets 0, 4, 8 and 12 assume each converted float takes four bytes; floats must hold at
        // least four elements or indexing throws, and any extra elements are ignored.
        byte[] data = new byte[16];
        byte[] quaternionW = FmgByteUtils.INSTANCE.floatToUint32ByteArray(floats[0]);
        byte[] quaternionI = FmgByteUtils.INSTANCE.floatToUint32ByteArray(floats[1]);
        byte[] quaternionJ = FmgByteUtils.INSTANCE.floatToUint32ByteArray(floats[2]);
        byte[] quaternionK = FmgByteUtils.INSTANCE.floatToUint32ByteArray(floats[3]);
        ArraysKt.copyInto(quaternionW, data, 0, 0, quaternionW.length);
        ArraysKt.copyInto(quaternionI, data, 4, 0, quaternionI.length);
        ArraysKt.copyInto(quaternionJ, data, 8, 0, quaternionJ.length);
        ArraysKt.copyInto(quaternionK, data, 12, 0, quaternionK.length);
        return data;
    }

    @Override
    public String toString() {
        return Arrays.toString(floats);
    }

}
