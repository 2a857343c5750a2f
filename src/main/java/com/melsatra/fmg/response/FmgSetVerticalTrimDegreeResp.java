/*
 * Holds only a long request id, set by its one constructor and changeable afterwards through
 * setRequestID; there is no degree field here.
 */
package com.melsatra.fmg.response;

public final class FmgSetVerticalTrimDegreeResp {
    /** 请求id */
    private long requestID;

    public FmgSetVerticalTrimDegreeResp(long requestID) {
        this.requestID = requestID;
    }


    /** 请求id */
    public final long getRequestID() {
        return requestID;
    }

    /** 请求id */
    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
