/*
 * Pairs a request id with a uuid string; both come through the constructor, each has its own
 * setter, and a null string is kept as given.
 */
package com.melsatra.fmg.response;

public final class FmgGetUUIDResp {

    private long requestID;
    private String uuid;

    public FmgGetUUIDResp(long requestID,
            String uuid) {
        this.requestID = requestID;
        this.uuid = uuid;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final String getUuid() {
        return uuid;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
