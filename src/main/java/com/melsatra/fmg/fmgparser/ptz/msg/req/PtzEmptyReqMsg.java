/*
 * Request message with no payload, for commands identified only by their name.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public final class PtzEmptyReqMsg extends PtzDataReqMessage {

    @Override
    public String name() {
        return "CMD_EMPTY_REQ";
    }

    @Override
    public byte[] packData() {
        // A zero-length array, not null, so callers can always read its length.
        return new byte[0];
    }

    @Override
    public String toString() {
        return name();
    }

}
