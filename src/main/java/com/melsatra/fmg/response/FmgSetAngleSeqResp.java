/*
 * Wraps one long request id that the constructor sets and the setter may later overwrite.
 */
package com.melsatra.fmg.response;

public final class FmgSetAngleSeqResp {
    private long requestID;

    public FmgSetAngleSeqResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
