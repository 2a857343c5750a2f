/*
 * Keeps a single long request id, passed in at construction and replaceable later through the
 * setter.
 */
package com.melsatra.fmg.response;

public final class FmgStartCalibrateResp {
    private long requestID;

    public FmgStartCalibrateResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
