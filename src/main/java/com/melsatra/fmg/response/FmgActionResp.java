/*
 * Mutable holder for a single long request id, given at construction and replaceable through the
 * setter; it carries no other response data.
 */
package com.melsatra.fmg.response;

public final class FmgActionResp {
    /** 请求id */
    private long requestID;

    public FmgActionResp(long requestID) {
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
