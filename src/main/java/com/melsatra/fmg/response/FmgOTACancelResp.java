/*
 * Keeps a single long request id, set once by the constructor and replaceable through
 * setRequestID.
 */
package com.melsatra.fmg.response;

public final class FmgOTACancelResp {

    private long requestID;

    public FmgOTACancelResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
