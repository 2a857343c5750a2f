/*
 * Wraps a single long request id, given to the constructor and replaceable through the setter.
 */
package com.melsatra.fmg.response;

public final class FmgSetSettingsResp {
    private long requestID;

    public FmgSetSettingsResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
