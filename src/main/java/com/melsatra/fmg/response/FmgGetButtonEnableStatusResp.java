/*
 * Carries a request id and an FmgButtonAbleParams object; only the id comes through the
 * constructor, so the params stay null until setFmgButtonAbleParams is called.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgButtonAbleParams;

public final class FmgGetButtonEnableStatusResp {

    private long requestID;
    private FmgButtonAbleParams fmgButtonAbleParams;

    public FmgGetButtonEnableStatusResp(long requestID){
        this.requestID = requestID;
    }

    public final FmgButtonAbleParams getFmgButtonAbleParams() {
        return fmgButtonAbleParams;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setFmgButtonAbleParams(FmgButtonAbleParams fmgButtonAbleParams) {
        this.fmgButtonAbleParams = fmgButtonAbleParams;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    @Override
    public String toString() {
        // Prints both fields; for example, requestID 7 with no params set gives
        // FmgGetButtonEnableStatusResp{requestID=7, fmgButtonAbleParams=null}.
        return "FmgGetButtonEnableStatusResp{" +
                "requestID=" + requestID +
                ", fmgButtonAbleParams=" + fmgButtonAbleParams +
                '}';
    }
}
