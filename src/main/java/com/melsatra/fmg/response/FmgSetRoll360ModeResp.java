/*
 * Holds nothing but a long request id; the constructor assigns it and the setter can swap it
 * later.
 */
package com.melsatra.fmg.response;

public final class FmgSetRoll360ModeResp {
    private long requestID;

    public FmgSetRoll360ModeResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
