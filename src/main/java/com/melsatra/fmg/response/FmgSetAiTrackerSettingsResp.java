/*
 * Carries a single long request id with no other data; the constructor sets it and setRequestID
 * replaces it.
 */
package com.melsatra.fmg.response;

public final class FmgSetAiTrackerSettingsResp {

    private long requestID;

    public FmgSetAiTrackerSettingsResp(long requestID) {
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
