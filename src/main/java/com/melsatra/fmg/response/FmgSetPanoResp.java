/*
 * Keeps one long request id, assigned on construction and afterwards changed only through
 * setRequestID.
 */
package com.melsatra.fmg.response;

public final class FmgSetPanoResp {

    private long requestID;

    public FmgSetPanoResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
