/*
 * Carries only the long request id passed to its constructor, which setRequestID can later change.
 */
package com.melsatra.fmg.response;

public final class FmgSetMidCalResp {

    private long requestID;

    public FmgSetMidCalResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
