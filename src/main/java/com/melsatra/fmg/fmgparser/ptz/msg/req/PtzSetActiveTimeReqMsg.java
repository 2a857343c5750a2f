/*
 * Request message sending a time value as an unsigned 64-bit byte array, converted once in the
 * constructor.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

public final class PtzSetActiveTimeReqMsg extends PtzDataReqMessage {

    private final byte time[];

    public PtzSetActiveTimeReqMsg(long time) {
        this.time = FmgByteUtils.INSTANCE.longToUint64ByteArray(time);
    }

    @Override
    public String name() {
        return "CMD_SET_ACITVE_TIME";
    }

    @Override
    public byte[] packData() {
        // The stored array itself is returned, so a caller that changes it also changes later
        // payloads and toString output.
        return time;
    }

    @Override
    public String toString() {
        // Converts the stored bytes back to a long for display instead of keeping the original
        // argument.
        return String.valueOf(FmgByteUtils.INSTANCE.uint64ByteArrayToLong(time));
    }

}
