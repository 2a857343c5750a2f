/*
 * Request message that sends an int array as one byte per element, keeping the array's order and
 * length.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

import java.util.Arrays;

public final class PtzButtonAbleReqMsg extends PtzDataReqMessage {

    private final int[] value;

    public PtzButtonAbleReqMsg(int[] value) {
        this.value = value;
    }

    @Override
    public String name() {
        return "PtzButtonAbleReqMsg";
    }

    @Override
    public byte[] packData() {
        byte[] data = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            // The narrowing cast keeps only the low 8 bits, so 255 is sent as 0xFF and 256 as
            // 0x00.
            data[i] = (byte)value[i];
        }
        return data;
    }

    @Override
    public String toString() {
        return "value: " + Arrays.toString(value);
    }

}
