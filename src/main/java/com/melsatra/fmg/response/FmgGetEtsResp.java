/*
 * Holds a request id plus an FmgModel.PtzTrackSensitivityMode value; the constructor takes only
 * the id, leaving mode null until setMode fills it in.
 */
package com.melsatra.fmg.response;

import com.melsatra.fmg.response.model.FmgModel;

public final class FmgGetEtsResp {

    private long requestID;
    private FmgModel.PtzTrackSensitivityMode mode;

    public FmgGetEtsResp(long requestID){
        this.requestID = requestID;
    }

    public final FmgModel.PtzTrackSensitivityMode getMode() {
        return mode;
    }

    public final long getRequestID() {
        return requestID;
    }

    public final void setMode(FmgModel.PtzTrackSensitivityMode mode) {
        this.mode = mode;
    }

    public final void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    @Override
    public String toString() {
        // mode prints through its own toString, or as null when it has not been set.
        return "FmgGetEtsResp{" +
                "requestID=" + requestID +
                ", mode=" + mode +
                '}';
    }
}
