/*
 * Holds a lone long request id, set at construction and replaceable through the matching setter.
 */
package com.melsatra.fmg.response;

public final class FmgSetEtsResp {

    private long requestID;

    public FmgSetEtsResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
