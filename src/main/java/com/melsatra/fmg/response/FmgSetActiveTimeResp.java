/*
 * Holds only a long request id, supplied at construction and open to change through its setter
 * afterwards.
 */
package com.melsatra.fmg.response;

public final class FmgSetActiveTimeResp {
    private long requestID;

    public FmgSetActiveTimeResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
