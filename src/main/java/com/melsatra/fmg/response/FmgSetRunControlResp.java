/*
 * Its only state is a long request id, set in the constructor and changeable afterwards with
 * setRequestID.
 */
package com.melsatra.fmg.response;

public final class FmgSetRunControlResp {
    private long requestID;

    public FmgSetRunControlResp(long requestID){
        this.requestID = requestID;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
