/*
 * Wraps one long request id, set by the constructor and readable or replaceable through its getter
 * and setter.
 */
package com.melsatra.fmg.response;

public final class FmgBackCenterResp {

    private long requestID;

    public FmgBackCenterResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
