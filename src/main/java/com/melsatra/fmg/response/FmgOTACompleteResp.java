/*
 * Pairs a request id with an int error code, both given to the constructor; the class does not
 * interpret the code, and each field has its own setter.
 */
package com.melsatra.fmg.response;

public final class FmgOTACompleteResp {
    private long requestID;
    private int errorCode;

    public FmgOTACompleteResp(long requestID, int errorCode) {
        this.requestID = requestID;
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final long getRequestID() {
        return this.requestID;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
