/*
 * Stores just a long request id; it is given to the constructor and can be replaced through
 * setRequestID.
 */
package com.melsatra.fmg.response;

public final class FmgSetCameraFacingResp {
    private long requestID;

    public FmgSetCameraFacingResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
