/*
 * Pairs a request id with a float percent, both set by the constructor; the value is stored
 * without any range check, so whatever the caller passes comes back from getPercent.
 */
package com.melsatra.fmg.response;

public final class FmgOTAProgressChangedResp {

    private long requestID;
    private float percent;

    public FmgOTAProgressChangedResp(long requestID,
            float percent) {
        this.requestID = requestID;
        this.percent = percent;
    }

    public final float getPercent() {
        return this.percent;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setPercent(float percent) {
        this.percent = percent;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
