/*
 * Carries only a long request id; the constructor sets it and the setter may overwrite it
 * afterwards.
 */
package com.melsatra.fmg.response;

public final class FmgDisableHandDragResp {

    private long requestID;

    public FmgDisableHandDragResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
