/*
 * Pairs a request id with a long active-time value; the only constructor sets both together, and
 * each can be replaced on its own through its setter.
 */
package com.melsatra.fmg.response;

public final class FmgGetActiveTimeResp {

    private long requestID;
    /** 设备激活时间 */
    private long activeTime;

    public FmgGetActiveTimeResp(long requestID, long activeTime) {
        this.requestID = requestID;
        this.activeTime = activeTime;
    }

    public final long getActiveTime() {
        return activeTime;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
