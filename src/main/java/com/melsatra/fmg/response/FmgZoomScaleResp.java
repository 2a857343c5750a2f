/*
 * Stores a lone long request id, set on construction and readable or replaceable through its
 * accessors.
 */
package com.melsatra.fmg.response;

public final class FmgZoomScaleResp {

    private long requestID;

    public FmgZoomScaleResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
